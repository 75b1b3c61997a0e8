/*
 * Keeps the current Firebase Cloud Messaging token in ObjectStore under one key. onNewToken stores
 * tokens the service is handed, and registerToken asks for the current one asynchronously and
 * stores it too, so the last write wins. Incoming messages get only the base class handling.
 */
package info.garrevo.mytalkingpet.shared;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MTPFirebaseMessagingService extends FirebaseMessagingService {


    // receives a newly issued token
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("MTPFirebaseMessaging", "new token received");
        ObjectStore.putString(this, "key_firebase_token", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

    }

    /**
     * Returns at once; the token is stored later from the completion listener, and on failure only
     * a warning is logged.
     */
    public static void registerToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // request did not succeed
                if (!task.isSuccessful()) {
                    Log.w("StartupActivity", "getInstanceId failed", task.getException());
                    return;
                }
                final String token = task.getResult().getToken();

                ObjectStore.putString(context, "key_firebase_token", token);
            }
        });
    }

}
