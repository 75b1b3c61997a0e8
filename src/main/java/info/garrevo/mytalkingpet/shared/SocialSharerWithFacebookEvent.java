package info.garrevo.mytalkingpet.shared;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Launches a share chooser and receives the chosen share target,
 * logging it as a Facebook app event.
 */
public class SocialSharerWithFacebookEvent extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void startChooser(Activity activity, Intent i, String dialogTitle) {
        Intent chooser;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Chooser callback with the chosen component is available from API 22 (Android 5.1, LOLLIPOP_MR1)
            Intent notifyIntent = new Intent(activity, SocialSharerWithFacebookEvent.class);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent for this receiver, so each
            // chooser gets a fresh callback sender; it is mutable so the chooser can add the
            // chosen component.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            chooser = Intent.createChooser(i, dialogTitle, pendingIntent.getIntentSender());
        } else {
            // pre 5.1 special handling
            logShareEvent(activity, String.format("unknown: api < %d ", Build.VERSION_CODES.LOLLIPOP_MR1));
            chooser = Intent.createChooser(i, dialogTitle);
        }
        activity.startActivity(chooser);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Received on share, get the chosen target and log it.
        try {
            // A missing extras bundle or chosen component throws here; the catch still logs a
            // share event, with a fixed label instead of a package name.
            ComponentName target = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
            logShareEvent(context, target.getPackageName());
        } catch (Exception e) {
            logShareEvent(context, "error retrieving share target");
        }
    }

    private static void logShareEvent(Context context, String shareTarget) {
        Bundle parameters = new Bundle();
        parameters.putString("type_android", shareTarget);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("share_success", parameters);
    }
}
