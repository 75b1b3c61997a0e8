/*
 * Drives the feature screen as it opens after a new crop: setup writes a 640 by 640 image into the
 * user templates directory, starts the activity with empty features and from_new_image_crop set,
 * and waits until its FeatureSelectionView has loaded. Tapping done then either shows a reminder
 * when no point was dragged, or saves the edited points to templates.json and starts PetActivity
 * with the same points. The recreate case repeats the save on the activity rebuilt after a
 * configuration change.
 */
package info.garrevo.mytalkingpet.features;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import info.garrevo.mytalkingpet.TestImages;
import info.garrevo.mytalkingpet.main.PetActivity;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.templates.TemplateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeatureSelectionActivityTest {

    /**
     * templates.json in the user templates directory, written by a save and left absent by a
     * refused done.
     */
    private File templatesFile;
    private ActivityController<FeatureSelectionActivity> controller;
    private FeatureSelectionActivity activity;
    private FeatureSelectionView view;

    @Before
    public void openAFreshCrop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The image sits in the templates directory itself, so the saved entry names it by file
        // name only.
        File dir = new TemplateManager(context).getUserTemplatesDir();
        templatesFile = new File(dir, "templates.json");
        Uri image = TestImages.writeJpeg(new File(dir, "image_1.jpg"), 640, 640);

        Intent intent = new Intent(context, FeatureSelectionActivity.class)
                .putExtra("image_uri", image.toString())
                .putExtra("features_json", "{}")
                .putExtra("from_new_image_crop", true);
        // setup runs the activity through resume, so the view exists while its image still loads
        // in the background.
        controller = Robolectric.buildActivity(FeatureSelectionActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.feature_selection_view);
        TestImages.idleUntil(view::isLoaded);
    }

    @Test
    public void doneWithoutMovingAPointShowsTheReminder() {
        activity.findViewById(R.id.done_adjusting_button).performClick();

        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(reminder);
        assertEquals(activity.getString(R.string.error_message_move_features),
                shadowOf(reminder).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal must leave templates.json unwritten.
        assertFalse(templatesFile.exists());
    }

    @Test
    public void doneAfterADragSavesTheTemplateAndOpensThePet() throws Exception {
        Point eye = view.getFeatures().leftEyePoint;
        // Starts on the eye's own position and moves it by (-12, -8), so the drag picks that
        // point.
        TestImages.drag(view, eye.x, eye.y, -12, -8);

        activity.findViewById(R.id.done_adjusting_button).performClick();
        // Runs what the done click posted within 10 ms of looper time before the started intent is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));

        Intent pet = shadowOf(activity).getNextStartedActivity();
        assertEquals(PetActivity.class.getName(), pet.getComponent().getClassName());
        assertTrue(pet.getBooleanExtra("is_user_template", false));
        assertEquals("FeatureSelection", pet.getStringExtra("from_activity"));

        // The file holds a JSON array of templates; this fresh one has a single entry.
        JSONObject saved = new JSONArray(ImageUtils.readFile(templatesFile)).getJSONObject(0);
        assertEquals("image_1.jpg", saved.getString("image"));
        String defaultEye = new FacePoints(640, 640, 1f).toJson().getString("leftEyePoint");
        // The saved eye differs from the default for a 640 image, so the drag reached the saved
        // template.
        assertFalse(defaultEye.equals(saved.getString("leftEyePoint")));
        // The intent must carry the same eye as the file.
        assertEquals(saved.getString("leftEyePoint"),
                new JSONObject(pet.getStringExtra("features_json")).getString("leftEyePoint"));
    }

    @Test
    public void doneAfterARecreateSavesTheEditedPoints() throws Exception {
        // Rebuilds the activity as after a configuration change; the new instance and its view
        // replace the fields, and its image must load again before the drag.
        controller.recreate();
        activity = controller.get();
        view = activity.findViewById(R.id.feature_selection_view);
        TestImages.idleUntil(view::isLoaded);
        Point eye = view.getFeatures().leftEyePoint;
        TestImages.drag(view, eye.x, eye.y, -12, -8);

        activity.findViewById(R.id.done_adjusting_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));

        Intent pet = shadowOf(activity).getNextStartedActivity();
        JSONObject saved = new JSONArray(ImageUtils.readFile(templatesFile)).getJSONObject(0);
        // The file and the intent must still agree after the recreate.
        assertEquals(new JSONObject(pet.getStringExtra("features_json")).getString("leftEyePoint"),
                saved.getString("leftEyePoint"));
    }
}
