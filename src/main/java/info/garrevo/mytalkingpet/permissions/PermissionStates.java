/*
 * Creates PermissionStatus objects, which start with every feature enabled, and stores them on
 * MyTalkingPetApplication. The init and refresh tasks both rebuild the status inside enter and
 * report success at once, so they differ only in name. buildStatus prefers the stored object so
 * that screens share one instance. Feature requests and view subscriptions are accepted and do
 * nothing beyond a log line.
 */
package info.garrevo.mytalkingpet.permissions;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import info.garrevo.mytalkingpet.MyTalkingPetApplication;
import info.garrevo.mytalkingpet.shared.Callback;
import info.garrevo.mytalkingpet.shared.task.Task;

/**
 * Builds and keeps the permission status. In the paid build every feature is granted and no store
 * or billing service is contacted.
 */
public class PermissionStates {

    /**
     * The status kept by the application, or a newly built one when none is kept yet.
     */
    public static PermissionStatus buildStatus(Context context) {
        Context app = context.getApplicationContext();
        // Any other application class, or no stored status yet, gets a new status that is not
        // stored.
        if (app instanceof MyTalkingPetApplication && ((MyTalkingPetApplication) app).getPermissionStatus() != null) {
            return ((MyTalkingPetApplication) app).getPermissionStatus();
        }
        return new PermissionStatus();
    }

    /**
     * Rebuilds the status and keeps it on the application.
     */
    public static PermissionStatus initStatus(Context context) {
        // Always a new object: the stored status is replaced, not updated, so anyone holding the
        // old one keeps it.
        PermissionStatus status = new PermissionStatus();
        Context app = context.getApplicationContext();
        if (app instanceof MyTalkingPetApplication) {
            ((MyTalkingPetApplication) app).setPermissionStatus(status);
        }
        return status;
    }

    public static Task<Void, Void> createInitTask(MyTalkingPetApplication app) {
        return createStatusTask("permission_init", app);
    }

    public static Task<Void, Void> createRefreshTask(MyTalkingPetApplication app) {
        return createStatusTask("permission_refresh", app);
    }

    private static Task<Void, Void> createStatusTask(String name, final MyTalkingPetApplication app) {
        return new Task<Void, Void>(name) {
            @Override
            protected void enter(Void arg) {
                initStatus(app);
                // Success is reported from inside enter, with no result value.
                exitSuccessfully(null);
            }
        };
    }

    /**
     * A feature was asked for that the status does not grant. The paid build grants all of them and
     * has nothing to sell, so this is only logged.
     */
    public static void onActivityMessage(Activity activity, String message) {
        Log.i("PermissionStates", "feature requested: " + message);
    }

    public static void onActivityStarted(Activity activity) {
        // Logs an activity start under the message "share", through the same path as any feature
        // request.
        onActivityMessage(activity, "share");
    }

    /**
     * A subscription for a view whose status never changes: unsubscribing has nothing to undo.
     */
    public static Callback createNoOpCallback(PermissionsContract.ViewCallback viewCallback) {
        // The viewCallback is not kept, so nothing refers to the view after this call.
        return new Callback() {
            @Override
            public void unsubscribe() {
            }
        };
    }
}
