/*
 * Opens the crop screen on a JPEG passed as the "imageURL" extra and checks both ways out:
 * confirming writes a square crop into the user templates directory and starts the feature screen
 * with that file's Uri and empty features, while an unreadable file ends in an alert dialog and a
 * finishing screen. The image loads in the background, so each test waits with
 * TestImages.idleUntil before it acts or checks.
 */
package info.garrevo.mytalkingpet.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;

import info.garrevo.mytalkingpet.TestImages;
import info.garrevo.mytalkingpet.features.FeatureSelectionActivity;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.templates.TemplateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageCropActivityTest {

    @Test
    public void keepsTheCentreSquareAsUserImageAndOpensTheFeatureScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 300 by 900 photo in three 300-row bands, so its centre square, rows 300 to 599, is all
        // green.
        Uri photo = TestImages.writeJpeg(new File(context.getCacheDir(), "photo.jpg"), 300, 900);
        Intent intent = new Intent(context, ImageCropActivity.class).putExtra("imageURL", photo);
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();

        final Button confirm = activity.findViewById(R.id.crop_confirm_button);
        // Advances the looper until the background load has enabled the button; clicking earlier
        // would hit a disabled button.
        TestImages.idleUntil(confirm::isEnabled);
        confirm.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeatureSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_new_image_crop", false));
        assertEquals("{}", next.getStringExtra("features_json"));
        assertTrue(activity.isFinishing());

        // The image_uri extra is a string form of a file Uri, so its path names the kept file.
        File kept = new File(Uri.parse(next.getStringExtra("image_uri")).getPath());
        assertEquals(new TemplateManager(context).getUserTemplatesDir(), kept.getParentFile());
        assertTrue(kept.getName().endsWith(".jpg"));
        Bitmap square = BitmapFactory.decodeFile(kept.getPath());
        // The crop is scaled to getCropSize on both sides, whatever the photo's size.
        assertEquals(ImageCropActivity.getCropSize(context), square.getWidth());
        assertEquals(ImageCropActivity.getCropSize(context), square.getHeight());
        // only the middle (green) band of the tall photo is kept
        int corner = square.getPixel(2, 2);
        // Thresholds rather than exact values allow for JPEG loss.
        assertTrue(Color.green(corner) > 200 && Color.red(corner) < 60 && Color.blue(corner) < 60);
    }

    @Test
    public void anUnreadableImageShowsAnErrorAndEndsTheScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ImageCropActivity.class)
                .putExtra("imageURL", Uri.fromFile(new File(context.getCacheDir(), "missing.jpg")));
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();

        // The failed load reports through a dialog; dismissing it and idling the looper lets the
        // screen finish.
        TestImages.idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
