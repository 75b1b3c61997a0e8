package info.garrevo.mytalkingpet;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app with Robolectric as its host. It starts the launcher
 * activity, or the activities named in -Dactivity (comma separated, relative to
 * info.garrevo.mytalkingpet), one after the other; runs the main looper for -Dseconds; starts each
 * activity of this app that the app starts, as the host would; then prints the screen in front, its
 * visible texts and any dialog, and writes a PNG of it to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        String names = System.getProperty("activity", "startup.StartupActivity");
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        Activity front = null;
        for (String name : names.split(",")) {
            Class<?> type = Class.forName("info.garrevo.mytalkingpet." + name.trim());
            front = start(new Intent(RuntimeEnvironment.getApplication(), type));
            front = run(front, seconds);
        }
        report(front);
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("start: " + intent.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Activity run(Activity front, long seconds) throws Exception {
        for (long step = 0; step < seconds * 10; step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30); // lets background work (image loading, downloads) finish in real time
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                ComponentName component = next.getComponent();
                if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    front = start(next);
                } else {
                    System.out.println("intent for another app: " + next);
                }
            }
        }
        return front;
    }

    private void report(Activity front) throws Exception {
        System.out.println("screen in front: " + front.getClass().getName() + (front.isFinishing() ? " (finished)" : ""));
        View root = front.getWindow().getDecorView();
        printTexts("text: ", root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + dialog.getClass().getName());
            printTexts("dialog text: ", dialog.getWindow().getDecorView());
        }
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // a first draw starts the cross-fades of loaded images; the second shows them done
        root.draw(new Canvas(bitmap));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private void printTexts(String prefix, View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(prefix + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(prefix, group.getChildAt(i));
        }
    }
}
