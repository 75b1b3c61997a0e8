/*
 * Drives TemplateSelectionActivity under Robolectric with only the default templates installed.
 * One test checks the tile grid, and that clicking a default tile starts PetActivity with that
 * tile's image and features. The other checks that the settings button opens SettingsMenuActivity,
 * whose rows each start MTPWebViewActivity with their own address. Each test gets a freshly built
 * activity from openTheScreen.
 */
package info.garrevo.mytalkingpet.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import info.garrevo.mytalkingpet.main.PetActivity;
import info.garrevo.mytalkingpet.menu.SettingsMenuActivity;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.MTPWebViewActivity;
import info.garrevo.mytalkingpet.ui.TextAndImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateSelectionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TemplateSelectionActivity activity;

    /**
     * The defaults are copied before the activity is built, because setup() runs its lifecycle, so
     * the grid it lays out can already show them.
     */
    @Before
    public void openTheScreen() {
        assertTrue(new TemplateManager(app).copyDefaultAssets());
        activity = Robolectric.buildActivity(TemplateSelectionActivity.class).setup().get();
    }

    /**
     * Flattens the table into tiles in reading order, row by row. Each cell is a container whose
     * first child is the tile itself, which is why getChildAt(0) is taken.
     */
    private List<View> tiles() {
        List<View> tiles = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.template_selection_table);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                tiles.add(((ViewGroup) row.getChildAt(c)).getChildAt(0));
            }
        }
        return tiles;
    }

    @Test
    public void showsTheNewPhotoTileAndTheDefaultsAndATileOpensThePet() {
        List<View> tiles = tiles();
        assertTrue(tiles.get(0) instanceof TextAndImageButton);
        // The new-photo tile plus the three defaults, since a fresh app has no user templates.
        assertEquals(1 + 3, tiles.size());

        // the highest priority default comes first
        tiles.get(1).findViewById(R.id.button1).performClick();
        // Runs main-looper work posted within the next 10 ms, so the activity started by the click
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PetActivity.class.getName(), intent.getComponent().getClassName());
        // The path shows that the image comes from the copied default_templates folder. The
        // highest-priority default is expected to be template_dog.png.
        assertTrue(intent.getStringExtra("image_uri").endsWith("default_templates/template_dog.png"));
        assertNotNull(intent.getStringExtra("features_json"));
    }

    @Test
    public void theSettingsRowsOpenTheWebScreen() {
        activity.findViewById(R.id.settings_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsMenuActivity.class.getName(), settings.getComponent().getClassName());

        // Robolectric records started intents but does not launch them, so the menu is built from
        // the intent itself, as the system would.
        SettingsMenuActivity menu = Robolectric.buildActivity(SettingsMenuActivity.class, settings).setup().get();
        ViewGroup rows = menu.findViewById(R.id.menu_items);
        // Expected addresses of the first three rows, in order: guide, terms, privacy.
        String[] addresses = {"http://petapp.example/guide/", "http://petapp.example/terms/", "http://petapp.example/privacy/"};
        for (int i = 0; i < addresses.length; i++) {
            // Each click queues one intent, and getNextStartedActivity removes it, so the loop
            // reads exactly one intent per row.
            rows.getChildAt(i).performClick();
            Intent web = shadowOf(menu).getNextStartedActivity();
            assertEquals(MTPWebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(addresses[i], web.getDataString());
        }
    }
}
