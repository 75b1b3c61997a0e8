/*
 * Checks that RatingPrefs shows the "are_you_enjoying" prompt only once two shares have been
 * counted, and never again after that, even in a new activity.
 */
package info.garrevo.mytalkingpet.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingPrefsTest {

    private Object promptShownBy(Activity activity) {
        RatingPrefs.maybeRequestRating(activity);
        // maybeRequestRating commits a fragment transaction. Running pending transactions makes
        // the fragment findable by its tag right away.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag("are_you_enjoying");
    }

    @Test
    public void asksOnceAfterTheSecondShare() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RatingPrefs.incrementShareCount(activity);
        assertNull(promptShownBy(activity));

        RatingPrefs.incrementShareCount(activity);
        assertNotNull(promptShownBy(activity));

        RatingPrefs.incrementShareCount(activity);
        // A fresh activity after a third share still gets no prompt, so the "already asked" state
        // is stored, not held by the first activity.
        assertNull(promptShownBy(Robolectric.buildActivity(Activity.class).setup().get()));
    }
}
