/*
 * Opens a share chooser and logs which app the user picked, as an app event named share_success.
 * On API 22 and above, the chooser sends the chosen component back to this receiver through a
 * broadcast. Below that level, the event is logged at once with an unknown target. Each call also
 * raises the share count in RatingPrefs after starting the chooser.
 */
package info.garrevo.mytalkingpet.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class SocialSharerWithFacebookEvent extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void shareWithChooser(Activity activity, Intent shareIntent, String chooserTitle) {
        final Intent chooser;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The chooser reports the selected target back to this receiver, which is why the
            // pending intent is mutable
            IntentSender chooserCallback = PendingIntent.getBroadcast(
                    activity,
                    0,
                    new Intent(activity, SocialSharerWithFacebookEvent.class),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();

            chooser = Intent.createChooser(
                    shareIntent,
                    chooserTitle,
                    chooserCallback);
        } else {
            logShareEvent(
                    activity,
                    String.format("unknown: api < %d ", Build.VERSION_CODES.LOLLIPOP_MR1));

            // Call the standard Activity chooser.
            chooser = Intent.createChooser(shareIntent, chooserTitle);
        }

        activity.startActivity(chooser);

        // Counted when the chooser opens, whether or not the user finishes a share.
        RatingPrefs.incrementShareCount(activity);
    }

    /**
     * Called when the user selects an application in the chooser
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure, such as missing extras or no chosen component, is logged as an error target
        // instead of escaping the receiver.
        try {
            final String applicationPackage;

            ComponentName sendTo = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
            applicationPackage = sendTo.getPackageName();

            logShareEvent(context, applicationPackage);
        } catch (Exception e) {
            logShareEvent(context, "error retrieving share target");
        }
    }

    private static void logShareEvent(Context context, String target) {
        // An empty target is replaced by a fixed label, so the logged parameter is never empty.
        if (target.equals("")) {
            target = "empty_string";
        }

        final String actionName = "share_success";
        final Bundle params = new Bundle();
        params.putString("type_android", target);

        AppEventsLogger.newLogger(context).logEvent(actionName, params);
    }
}
