/*
 * Follows TitleActivity's two ways to a picture. The take-photo button starts a camera capture
 * that writes to a FileProvider uri. The choose-photo button starts a content picker. In both
 * cases an OK result must start ImageCropActivity with that uri as imageURL. The test first makes
 * the environment look like a device: aligned storage folders, an emptied FileProvider cache, the
 * storage permission, and a camera app that answers the capture intent.
 */
package info.garrevo.mytalkingpet.title;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
    @Test
    public void buttonsLeadToCameraAndCropScreen() throws Exception {
        // Robolectric keeps the public Pictures folder outside its external storage folder, and
        // FileProvider caches the roots of an earlier test's folders: line both up as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // sCache is a private static map, so it can only be reached and cleared through
        // reflection.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, since the photo is written to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The package name is arbitrary. The app only needs some activity whose filter matches
        // ACTION_IMAGE_CAPTURE with the DEFAULT category, which implicit intents passed to
        // startActivity are resolved with; without it the capture intent would have no handler.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);

        TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Lets the activity's startup work on the main looper finish before any button is clicked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // take photo: the camera intent writes to a FileProvider uri, whose result opens the crop
        activity.takePhotoButton.findViewById(R.id.button1).performClick();
        // Runs main-looper work posted up to 300 ms ahead, so any delayed response to the click
        // has started its intent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content uri from the app's FileProvider, not a raw file path.
        assertEquals("info.garrevo.mytalkingpet.plus.provider", photo.getAuthority());
        // Returns OK with no data intent, as a camera given EXTRA_OUTPUT may do, so the activity
        // must rely on the uri it chose itself.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the same uri the camera wrote to.
        assertEquals(photo, crop.getParcelableExtra("imageURL"));

        // choose photo: the gallery picker, whose pick opens the crop
        activity.choosePhotoButton.findViewById(R.id.button1).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The picker's result carries the chosen uri as its data, and the crop screen must receive
        // it unchanged.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadow.getNextStartedActivity().getParcelableExtra("imageURL"));
    }
}
