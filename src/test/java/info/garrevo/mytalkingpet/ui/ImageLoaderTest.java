/*
 * Checks that ImageLoader.with gives a Glide request manager that can decode a real PNG file into
 * a Bitmap under Robolectric. Glide decodes off the main thread and delivers on it, so the test
 * polls: it sleeps and drains the main looper until the target has the bitmap, or until 3000
 * rounds of 10 ms, about 30 seconds, have passed.
 */
package info.garrevo.mytalkingpet.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Test
    public void requestManagerLoadsAFileAsBitmap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "pet.png");
        FileOutputStream out = new FileOutputStream(file);
        // A validly encoded 32×32 PNG, so the decoder has a real image to read.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // A one-element array lets the anonymous target store its result, since captured locals
        // must be effectively final.
        final Bitmap[] loaded = new Bitmap[1];
        ImageLoader.with(context).asBitmap().load(Uri.fromFile(file))
                .into(new SimpleTarget<Bitmap>(32, 32) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        loaded[0] = resource;
                    }
                });
        for (int i = 0; i < 3000 && loaded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(loaded[0]);
    }
}
