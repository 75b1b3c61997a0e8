/*
 * Stand-in for Firebase's FirebaseInstanceId (push service, not served by any registry here):
 * getInstanceId completes on the main looper with a token made on this machine, the same one for
 * the life of the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    /**
     * A new random token each process, whereas Firebase's token persists across restarts until
     * reset.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.completed(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
