/*
 * Checks NewPhotoActivity's two buttons. Choosing a photo starts an image GET_CONTENT request, and
 * the picked Uri is then handed to ImageCropActivity. The acknowledgements button shows a dialog
 * fragment.
 */
package info.garrevo.mytalkingpet.newphoto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewPhotoActivityTest {

    @Test
    public void choosingAPhotoAsksTheGalleryAndOpensTheCropWithIt() {
        NewPhotoActivity activity = Robolectric.buildActivity(NewPhotoActivity.class).setup().get();

        // The clicks go to button1 inside the included button layout, which is the view that takes
        // the click.
        activity.findViewById(R.id.choose_photo_button).findViewById(R.id.button1).performClick();
        // 300 ms of looper time lets a delayed start of the gallery request run before it is
        // looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // receiveResult feeds the result back through onActivityResult, as the gallery returning
        // with a chosen image would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // The chosen Uri reaches the crop screen unchanged, as the parcelable "imageURL" extra.
        assertEquals(chosen, crop.getParcelableExtra("imageURL"));
    }

    @Test
    public void theAcknowledgementsButtonShowsTheDialog() {
        NewPhotoActivity activity = Robolectric.buildActivity(NewPhotoActivity.class).setup().get();

        activity.findViewById(R.id.acknowledgements_button).performClick();
        // The fragment transaction is run at once so that the dialog can be found by its
        // "acknowledgements" tag.
        activity.getFragmentManager().executePendingTransactions();

        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("acknowledgements");
        assertTrue(dialog.getDialog().isShowing());
    }
}
