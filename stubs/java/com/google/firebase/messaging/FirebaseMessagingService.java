/*
 * Stand-in for Firebase's FirebaseMessagingService (push service, not served by any registry
 * here): a plain Service whose callbacks the subclass overrides; nothing connects to a push server.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
