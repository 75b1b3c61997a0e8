/*
 * Checks TemplateManager against real files in a Robolectric app. The first test covers the order
 * loadTemplates gives: the new-photo tile, then the newest user templates, then the defaults by
 * priority. It also checks that the user template count is recorded. The second test expects
 * deleteOrphanImages to remove only the user image that is no longer kept. Both tests fill the
 * user templates directory through addUserTemplates, which creates each image file before
 * registering it.
 */
package info.garrevo.mytalkingpet.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.shared.UsageStatsStore;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TemplateManager manager = new TemplateManager(app);

    /**
     * Creates count empty images u0.jpg, u1.jpg and so on, and registers each with the features
     * {"pitch": i}, so each later template is newer and can be told apart by its file name.
     */
    private void addUserTemplates(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            File image = new File(manager.getUserTemplatesDir(), "u" + i + ".jpg");
            image.createNewFile();
            manager.addUserTemplate(new JSONObject("{\"pitch\":" + i + "}"), Uri.fromFile(image));
        }
    }

    @Test
    public void newPhotoFirstThenNewestUserTemplatesThenDefaultsByPriority() throws Exception {
        // The defaults are listed with priorities 1, none and 5, out of order, so the expected
        // result high, low, none shows that they are sorted and that a missing priority sorts
        // last.
        File defaults = ImageUtils.getFile(app, "default_templates");
        defaults.mkdirs();
        ImageUtils.writeFile("[{\"image\":\"low.png\",\"priority\":1},{\"image\":\"none.png\"},"
                + "{\"image\":\"high.png\",\"priority\":5}]", new File(defaults, "templates.json"));
        // Twelve is one more than the eleven user templates the list is expected to keep, so the
        // oldest, u0.jpg, should be dropped.
        addUserTemplates(12);

        ArrayList<TemplateItem> templates = manager.loadTemplates();

        // One new-photo tile, eleven user templates and three defaults make 15.
        assertEquals(1 + 11 + 3, templates.size());
        assertTrue(templates.get(0).isNewPhoto());
        for (int i = 1; i <= 11; i++) {
            assertTrue(templates.get(i).isUserTemplate());
            // Newest first: for i = 1 the name is u11.jpg (12 - 1), and for i = 11 it is u1.jpg.
            assertEquals("u" + (12 - i) + ".jpg", templates.get(i).imageUri.getLastPathSegment());
        }
        assertEquals("high.png", templates.get(12).name);
        assertEquals("low.png", templates.get(13).name);
        assertEquals("none.png", templates.get(14).name);
        // The stored count matches the 11 templates kept, not the 12 added.
        assertEquals(11, UsageStatsStore.load(app).userTemplateCount);
    }

    @Test
    public void orphanImagesAreDeleted() throws Exception {
        addUserTemplates(12);
        // A file that is not a template image, which the sweep is expected to leave alone.
        File other = new File(manager.getUserTemplatesDir(), "notes.txt");
        other.createNewFile();

        manager.deleteOrphanImages();

        // With twelve added, only u0.jpg, the oldest, is expected to be gone.
        assertFalse(new File(manager.getUserTemplatesDir(), "u0.jpg").exists());
        assertTrue(new File(manager.getUserTemplatesDir(), "u1.jpg").exists());
        assertTrue(new File(manager.getUserTemplatesDir(), "u11.jpg").exists());
        assertTrue(other.exists());
    }
}
