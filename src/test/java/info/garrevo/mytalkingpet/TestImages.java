/*
 * Makes the fixtures that the screen tests share: writeJpeg turns a width and height into a
 * three-band JPEG file and returns its Uri for an intent or a view to load, idleUntil steps the
 * main looper until background work has posted its result, and drag sends one down, move and up
 * sequence to a view. A test typically writes an image, hands it to a screen, waits with idleUntil
 * until the screen reports it loaded, then drags or clicks.
 */
package info.garrevo.mytalkingpet;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Image files, waits for background work and touch drags for the screen tests.
 */
public final class TestImages {

    /**
     * A JPEG of three horizontal bands, red, green and blue from the top.
     */
    public static Uri writeJpeg(File file, int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < pixels.length; i++) {
            // Row i / width, times 3 and divided by height, gives band 0 to 2: for height 900, row
            // 299 gives 897 / 900 = 0 (red) and row 300 gives 900 / 900 = 1 (green).
            pixels[i] = colors[i / width * 3 / height];
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // Creates the parent directory, such as the user templates directory, so the stream can
        // open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the band colours close to pure, though not exact after compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Runs the main looper, its clock included, until the condition holds; background tasks post
     * their results there.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // counted in steps, not by the clock: the sandbox's clock only moves with idleFor
        for (int step = 0; !condition.getAsBoolean(); step++) {
            // The condition is tested before each step, so one already true returns at once;
            // otherwise 6000 steps of at least 5 ms real sleep set the limit.
            if (step > 6000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            // The sleep lets background threads run; idleFor then moves the looper clock 10 ms so
            // results they posted, delayed ones included, are delivered.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void drag(View view, float x, float y, float dx, float dy) {
        // All three events share one down time and are 10 ms apart, so the view sees a single jump
        // of (dx, dy) from (x, y) and a release at the end point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
