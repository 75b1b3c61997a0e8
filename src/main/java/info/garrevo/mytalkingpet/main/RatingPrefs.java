/*
 * Decides when to prompt for a rating, using a counter raised on each share and two flags. The
 * prompt appears at most once, after at least two shares, and only while the error flag is false.
 * The enjoying dialog's yes action then adds the rate dialog.
 */
package info.garrevo.mytalkingpet.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Both methods use the "prefs" file and the same share count key.
 */
class RatingPrefs {
    public static void maybeRequestRating(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int shareCount = prefs.getInt("key_num_records", 0);
        boolean hasRequestedRating = prefs.getBoolean("key_have_requeste_rating", false);
        boolean hadError = prefs.getBoolean("key_had_error", false);

        // Counts of 0 and 1 skip the prompt; 2 or more allow it.
        if (!hasRequestedRating && !hadError && shareCount >= 2) {
            SharedPreferences.Editor editor = prefs.edit();

            // The flag is saved before the dialog is shown, so the prompt is offered at most once,
            // however it is answered.
            editor.putBoolean("key_have_requeste_rating", true);
            editor.apply();

            AreYouEnjoyingDialog areYouEnjoyingDialog = new AreYouEnjoyingDialog();
            areYouEnjoyingDialog.setYesAction(new Runnable() {
                @Override
                public void run() {
                    RateDialog rateDialog = new RateDialog();
                    // commitAllowingStateLoss lets the add go through even after the activity has
                    // saved its state.
                    activity.getFragmentManager().beginTransaction().add(rateDialog, "please_rate").commitAllowingStateLoss();
                }
            });

            activity.getFragmentManager().beginTransaction().add(areYouEnjoyingDialog, "are_you_enjoying").commitAllowingStateLoss();
        }
    }

    public static void incrementShareCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Read-modify-write of the same key that maybeRequestRating checks.
        int shareCount = prefs.getInt("key_num_records", 0);

        editor.putInt("key_num_records", shareCount + 1);
        editor.apply();
    }
}
