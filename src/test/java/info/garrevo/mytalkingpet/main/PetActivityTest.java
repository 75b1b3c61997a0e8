/*
 * Drives PetActivity under Robolectric and checks its texture mode buttons, text dialog,
 * recording, playback and sharing, pitch saving, template deletion and rating prompt. Every test
 * first calls open(), which sends the same extras a template tile sends and sets the controller
 * and activity fields. userTemplate() writes an image and registers it, so the tests that use it
 * have a deletable, savable template. savedState() reads the activity's saved-instance bundle, so
 * tests can check selector indices and overlay text by key without reaching into private fields.
 */
package info.garrevo.mytalkingpet.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import info.garrevo.mytalkingpet.TestImages;
import info.garrevo.mytalkingpet.features.FacePoints;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.shared.UsageStatsStore;
import info.garrevo.mytalkingpet.templates.TemplateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class PetActivityTest {

    /**
     * controller and activity stay null until open() runs, so every test must call it before
     * touching them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PetActivity> controller;
    private PetActivity activity;

    /**
     * Opens the pet screen the way a template tile does, and shows the pet as the end of the
     * shared-element transition does.
     */
    private void open(Uri image, boolean userTemplate) throws Exception {
        // getImageSize returns a single number, and it is used as both the width and the height of
        // the face points sent with the image.
        int size = ImageUtils.getImageSize(image);
        Intent intent = new Intent(app, PetActivity.class)
                .putExtra("is_user_template", userTemplate)
                .putExtra("image_uri", image.toString())
                .putExtra("features_json", new FacePoints(size, size, 1f).toJson().toString())
                .putExtra("from_activity", "TemplateSelection");
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any click.
        controller = Robolectric.buildActivity(PetActivity.class, intent).setup();
        activity = controller.get();
        // Without this the surface stays hidden, and the tests would act on a pet that is never
        // shown.
        activity.findViewById(R.id.surface_view).setVisibility(View.VISIBLE);
    }

    private Uri userTemplate() throws Exception {
        TemplateManager manager = new TemplateManager(app);
        // A 640x640 JPEG is written into the user templates directory, and addUserTemplate then
        // records it with face points of the same size. Its file name is what the pitch test later
        // finds in templates.json.
        Uri image = TestImages.writeJpeg(new File(manager.getUserTemplatesDir(), "image_3.jpg"), 640, 640);
        manager.addUserTemplate(new FacePoints(640, 640, 1f).toJson(), image);
        return image;
    }

    private Bundle savedState() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state;
    }

    @Test
    public void opensFromATemplateTileAndTheModeButtonsCycleTheTextures() throws Exception {
        // The default assets are copied first so that template_dog.png exists on disk before the
        // screen opens it.
        assertTrue(new TemplateManager(app).copyDefaultAssets());
        open(Uri.fromFile(ImageUtils.getFile(app, "default_templates/template_dog.png")), false);

        View frameButton = activity.findViewById(R.id.mode_frame_button);
        frameButton.performClick();
        // The first click selects the first frame, at index 0.
        assertEquals(0, savedState().getInt("key_frame_state"));

        // Four more clicks step the index 0→1→2→3→-1, so this template's frame selector holds four
        // frames and a fifth click in all returns to none.
        for (int i = 0; i < 4; i++) {
            frameButton.performClick();
        }
        assertEquals(-1, savedState().getInt("key_frame_state"));
    }

    @Test
    public void theTextDialogSetsTheOverlay() throws Exception {
        open(userTemplate(), true);

        activity.findViewById(R.id.mode_text_button).performClick();
        // The text button opens an AlertDialog holding the top and bottom edit fields, and the
        // latest dialog is that one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.top_edit_text)).setText("HELLO");
        ((EditText) dialog.findViewById(R.id.bottom_edit_text)).setText("WORLD");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the positive button posted, so the overlay text is set before the
        // state is saved.
        shadowOf(getMainLooper()).idle();

        Bundle state = savedState();
        assertEquals("HELLO", state.getString("key_text_state1"));
        assertEquals("WORLD", state.getString("key_text_state2"));
    }

    @Test
    public void recordPlayAndShareRunThroughTheEngineAndTheExporter() throws Exception {
        // With the permission already granted, the record button starts recording instead of
        // asking for permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // a microphone that hears a tone, in real time (SystemClock.sleep would only move the
        // sandbox's clock, and the recording would race to the three-minute limit)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read blocks for 10 ms of real time and then returns at most 441 samples, so
                // the recording fills at a steady real-time pace.
                LockSupport.parkNanos(10_000_000L);
                int n = Math.min(size, 441);
                for (int i = 0; i < n; i++) {
                    // A sine of amplitude 8000 stepping 0.1 radians per sample; i restarts at 0 on
                    // each read, so every buffer starts at the same phase.
                    data[offset + i] = (short) (8000 * Math.sin(i * 0.1));
                }
                return n;
            }
        });
        open(userTemplate(), true);
        ControlsView controls = activity.findViewById(R.id.controls_view);
        View record = activity.findViewById(R.id.record_button).findViewById(R.id.button1);
        View play = activity.findViewById(R.id.play_button).findViewById(R.id.button1);

        record.performClick();
        assertTrue(controls.isRecording());
        // The real sleep lets the recording thread gather samples, and the looper advance runs the
        // timed work the recording posted on the main thread.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        record.performClick();
        // the recording stops after 600 ms and is then pitch shifted; its end counts it
        TestImages.idleUntil(() -> UsageStatsStore.load(app).recordingCount == 1);
        // No error dialog was shown by the recording path.
        assertNull(ShadowDialog.getLatestDialog());
        // More than 10000 bytes shows that the shifted file holds real audio and not just a
        // header.
        assertTrue(new File(app.getFilesDir(), "pitchshifted_file.wav").length() > 10000);

        // at the natural pitch: the host's AudioTrack has no playback params to pitch with
        SeekBar pitch = activity.findViewById(R.id.pitch_seek_bar);
        pitch.setProgress(25);
        play.performClick();
        assertTrue(controls.isPlaying());
        // Playback ends by itself when the file runs out, and isPlaying then turns false.
        TestImages.idleUntil(() -> !controls.isPlaying());
        assertNull(ShadowDialog.getLatestDialog());

        // The storage permission is granted before the share click, so the share goes on to
        // rendering instead of asking for it.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.share_button).findViewById(R.id.button1).performClick();
        View progress = activity.findViewById(R.id.progress_bar);
        // The progress bar stays visible while the render runs and is hidden when the render ends,
        // whether it succeeded or failed.
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestImages.idleUntil(() -> progress.getVisibility() != View.VISIBLE);
        // the render reached the exporter, whose encoder gets no surface from this host: it
        // reports that instead of sharing
        assertEquals(activity.getString(R.string.error_title_generic),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No chooser or other activity was started, because the error dialog replaced the share.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theRecordAndPlayButtonsTellStartThenStop() throws Exception {
        open(userTemplate(), true);
        ControlsView controls = activity.findViewById(R.id.controls_view);
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every listener method called. The ternary only makes
        // the lambda return null, since add always returns true.
        controls.setControlsListener((ControlsView.ControlsListener) Proxy.newProxyInstance(
                ControlsView.ControlsListener.class.getClassLoader(), new Class<?>[]{ControlsView.ControlsListener.class},
                (proxy, method, args) -> calls.add(method.getName()) ? null : null));

        // Each toggle flips its state, so two record toggles give start then stop, and the same
        // holds for play.
        controls.toggleRecord();
        controls.toggleRecord();
        controls.togglePlay();
        controls.togglePlay();
        assertEquals(Arrays.asList("onStartRecording", "onStopRecording", "onStartPlaying", "onStopPlaying"), calls);
    }

    @Test
    public void backSavesAPitchChangeToTheUserTemplate() throws Exception {
        open(userTemplate(), true);
        SeekBar pitch = activity.findViewById(R.id.pitch_seek_bar);
        // setProgress fires only onProgressChanged, so the release callback is called by hand, as
        // a finger lifting off the bar would.
        pitch.setProgress(100);
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);

        // A back press writes the changed pitch into the user template before the screen leaves.
        activity.onBackPressed();

        // templates.json holds a JSON array with one object per user template, and this test made
        // only one.
        JSONObject saved = new JSONArray(ImageUtils.readFile(
                new File(new TemplateManager(app).getUserTemplatesDir(), "templates.json"))).getJSONObject(0);
        assertEquals("image_3.jpg", saved.getString("image"));
        // The pitch is stored in semitones, and the expected value takes progress 100 to stand for
        // a ratio of 2.5.
        assertEquals(ControlsView.ratioToSemitones(2.5f), (float) saved.getDouble("pitch"), 0.001f);
    }

    @Test
    public void theHeaderDeletesTheUserTemplate() throws Exception {
        open(userTemplate(), true);

        activity.findViewById(R.id.delete_button).performClick();
        // 10 ms of looper time lets the posted delete work run before the file is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));

        assertEquals(0, new JSONArray(ImageUtils.readFile(
                new File(new TemplateManager(app).getUserTemplatesDir(), "templates.json"))).length());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSecondShareAsksForARatingOnce() throws Exception {
        open(userTemplate(), true);
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4");

        // The first share opens the system chooser, which the activity starts as an ACTION_CHOOSER
        // intent.
        SocialSharerWithFacebookEvent.shareWithChooser(activity, share, "Share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Pausing and resuming acts like coming back from the chooser. The 800 ms idle gives any
        // delayed prompt time to be added.
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(activity.getFragmentManager().findFragmentByTag("are_you_enjoying"));

        // After the second share, the resume brings up the rating prompt.
        SocialSharerWithFacebookEvent.shareWithChooser(activity, share, "Share");
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        android.app.Fragment prompt = activity.getFragmentManager().findFragmentByTag("are_you_enjoying");
        assertNotNull(prompt);

        // The prompt is removed at once. A further resume must not add it again, because it is
        // asked only once.
        activity.getFragmentManager().beginTransaction().remove(prompt).commitNow();
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(activity.getFragmentManager().findFragmentByTag("are_you_enjoying"));
    }
}
