/*
 * Runs VideoExporter against Robolectric's MediaCodec with a shadow that counts released codecs,
 * checking that an export which gets no encoder input Surface fails through onError, releases the
 * encoder it made, and still records and returns the target file. The SoundEngine and FacePoints
 * are built fresh, with points sized for a 64 by 64 face image.
 */
package info.garrevo.mytalkingpet.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Looper;

import info.garrevo.mytalkingpet.audio.SoundEngine;
import info.garrevo.mytalkingpet.features.FacePoints;
import info.garrevo.mytalkingpet.shared.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoExporterTest.CountingMediaCodec.class)
public class VideoExporterTest {

    /** Counts the codecs released. */
    @Implements(MediaCodec.class)
    public static class CountingMediaCodec extends ShadowMediaCodec {
        /**
         * Static, so the count spans every codec the test creates.
         */
        static int released;

        @Implementation
        protected void native_release() {
            // Replaces the native release with a count.
            released++;
        }
    }

    /**
     * Robolectric's MediaCodec hands out no encoder input Surface, so the export stops before the
     * first frame: the error must come back through onError, the video encoder made so far is
     * released, and the file is still returned.
     */
    @Test
    public void exportWithoutEncoderSurfaceEndsInOnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SoundEngine engine = new SoundEngine(context);
        VideoExporter exporter = new VideoExporter(context, engine,
                Uri.fromFile(new File(context.getFilesDir(), "face.png")), new FacePoints(64, 64, 1f));
        final List<Throwable> errors = new ArrayList<>();
        File file = exporter.export(new ProgressListener() {
            @Override
            public boolean onProgress(float progress) {
                return false;
            }

            @Override
            public void onError(Throwable err) {
                errors.add(err);
            }
        });
        // Runs what the export posted to the main looper, such as the onError call, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        assertNotNull(errors.get(0));
        // Exactly one release: the video encoder, the only codec made before the failure.
        assertEquals(1, CountingMediaCodec.released);
        // ExportPathHolder.path must hold the canonical path of the returned file.
        assertEquals(file.getCanonicalPath(), ExportPathHolder.path);
    }
}
