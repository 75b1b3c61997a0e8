/*
 * Animates a pet photo as a talking face and lets the user record a voice, shift its pitch, play
 * it back, add accessories and captions, and render a video to share. onCreate builds face points
 * from the intent's JSON and hands them with the image to a native-backed GL view. One SoundEngine
 * does recording, pitch shifting and playback, ControlsView mirrors its state, and VideoExporter
 * renders on an AsyncTask using the same texture listener as the live view. Flags such as
 * needsRender, resumed, restored and the two permission-granted flags carry state between
 * lifecycle callbacks, control callbacks and permission results. SurfaceWaitTask waits for the GL
 * surface before the face is reset and the still images are hidden.
 */
package info.garrevo.mytalkingpet.main;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import info.garrevo.mytalkingpet.audio.AudioListener;
import info.garrevo.mytalkingpet.audio.SoundEngine;
import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.export.VideoExporter;
import info.garrevo.mytalkingpet.features.FacePoints;
import info.garrevo.mytalkingpet.features.FeatureSelectionActivity;
import info.garrevo.mytalkingpet.ndk.MTPJNILib;
import info.garrevo.mytalkingpet.opengl.MTPJNIView;
import info.garrevo.mytalkingpet.opengl.SceneRenderer;
import info.garrevo.mytalkingpet.permissions.PermissionStates;
import info.garrevo.mytalkingpet.permissions.PermissionStatus;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.BuildFlags;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.shared.DisabledLog;
import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.shared.ProgressListener;
import info.garrevo.mytalkingpet.shared.UsageStats;
import info.garrevo.mytalkingpet.shared.UsageStatsStore;
import info.garrevo.mytalkingpet.templates.TemplateManager;
import info.garrevo.mytalkingpet.templates.TemplateSelectionActivity;
import info.garrevo.mytalkingpet.ui.FloatingHeaderView;
import info.garrevo.mytalkingpet.ui.GlideRequestBuilder;
import info.garrevo.mytalkingpet.ui.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PetActivity extends AppCompatActivity {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. Each accessory slot
     * stores its selected index, and the two text keys store the caption lines, with an empty
     * string meaning no line.
     */
    private static final String KEY_FRAME_STATE = "key_frame_state";
    private static final String KEY_HAT_STATE = "key_hat_state";
    private static final String KEY_EYES_STATE = "key_eyes_state";
    private static final String KEY_MOUSTACHE_STATE = "key_moustache_state";
    private static final String KEY_NECKLACE_STATE = "key_necklace_state";
    private static final String KEY_TEXT_STATE1 = "key_text_state1";
    private static final String KEY_TEXT_STATE2 = "key_text_state2";
    /**
     * Seconds shown in the recording-limit message. SoundEngine reports the limit after 180 s of
     * audio.
     */
    private static final int RECORDING_LIMIT = 180;
    /**
     * Created in onCreate before any listener is attached, since nearly every control callback
     * logs an event through it.
     */
    private AppEventsLogger analytics;
    private MTPJNIView petView;
    private ControlsView controlsView;
    private ImageView sharedImageView;
    private ImageView placeholderImageView;
    private FloatingHeaderView headerView;
    private ImageButton frameButton;
    private ImageButton hatButton;
    private ImageButton eyesButton;
    private ImageButton moustacheButton;
    private ImageButton neckButton;
    private ImageButton textButton;
    private List<ImageButton> modeButtons;
    private TextView pleaseWaitTextView;
    private ProgressBar progressBar;
    private Uri imageUri;
    private FacePoints features;

    /**
     * Top and bottom caption lines. This is null until the user confirms the text dialog or a
     * non-empty pair is restored. Both the live view and the exporter read it through
     * textureRequestListener.
     */
    private Pair<String, String> textOverlay;
    /**
     * Owns recording, pitch shifting, playback and the shifted file. onPause stops all three
     * activities, and cancelActiveWork stops shifting.
     */
    private SoundEngine recorder;
    /**
     * Non-null only while renderVideo is exporting; onRendered clears it. cancelActiveWork and
     * onPause use a non-null value as the sign that an export can be cancelled.
     */
    private VideoExporter exporter;
    /**
     * modeIcons[i + 1] is loaded into modeButtons.get(i): the mode icons follow the title icon in
     * the order of modeButtons, which decides each button's icon.
     */
    private int[] modeIcons = {
            R.drawable.title_screen_icon,
            R.drawable.mode_icon_frame,
            R.drawable.mode_icon_hat,
            R.drawable.mode_icon_eyes,
            R.drawable.mode_icon_moustache,
            R.drawable.mode_icon_neck,
            R.drawable.mode_icon_text,
            R.drawable.features_icon,
            R.drawable.delete_icon};
    /**
     * Set true from SurfaceWaitTask's background thread through markFaceReady. onPause and
     * onResume set it back to false.
     */
    private boolean faceReady = false;
    /**
     * True after onRestoreInstanceState or after the first onResume. When true, onResume shows the
     * pet directly instead of waiting for the shared-element transition, and skips the button
     * intro animation.
     */
    private boolean restored = false;
    private boolean isUserTemplate = false;
    /**
     * True between onResume and onPause. The export progress listener returns !resumed, so pausing
     * asks the exporter to stop. onRendered skips every UI update while this is false.
     */
    private boolean resumed;
    /**
     * Set when request 200 (record audio) is granted. The permission dialog pauses and resumes the
     * activity, and the next onResume consumes the flag by toggling recording on.
     */
    private boolean recordAudioGranted = false;
    /**
     * Set when request 199 (write storage) is granted. The next onResume clears it and calls
     * renderAndShare, and while it is set onResume skips its own showPet call.
     */
    private boolean writeStorageGranted = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread. Background audio and export callbacks use it to reach the views.
     */
    private Handler uiHandler = new Handler();
    /**
     * Taken from the "from_activity" extra, with "" when the extra is absent, so the equals checks
     * against "FeatureSelection" and "TemplateSelection" never see null.
     */
    private String fromActivity = "";

    /**
     * Set true by anything that changes the output: a recording, a pitch change, a texture click
     * or a head-movement toggle. It becomes false only after a rendered file has been handed to
     * the share chooser. While it is false, renderAndShare reuses renderedFile.
     */
    private boolean needsRender = true;
    private File renderedFile = null;
    /**
     * Set by a pitch change. saveTemplateEdits writes the template only when this is set and the
     * template belongs to the user.
     */
    private boolean templateChanged = false;

    /**
     * Frame textures in cycle order. The constructor also receives a second array with one value
     * per texture, and the live view and the exporter get that value back through currentExtra.
     */
    private CycleSelector frameTextures = new CycleSelector(MTPJNILib.TextureSlot.Frame,
            new int[]{
                    R.drawable.texture_frame_sepia,
                    R.drawable.texture_frame_love,
                    R.drawable.texture_frame_evil,
                    R.drawable.texture_frame_xmas
            }, new int[]{2, 1, 0, 0});

    /**
     * The remaining accessory selectors are built without the extra array. Each cycles through its
     * drawables on every click of its button.
     */
    private CycleSelector hatTextures = new CycleSelector(MTPJNILib.TextureSlot.Hat,
            new int[]{
                    R.drawable.texture_hat_bowler,
                    R.drawable.texture_hat_sombrero,
                    R.drawable.texture_hat_cowboy,
                    R.drawable.texture_hat_tiara,
                    R.drawable.texture_hat_bow,
                    R.drawable.texture_hat_fez,
                    R.drawable.texture_hat_elf,
                    R.drawable.texture_hat_santa
            });

    private CycleSelector eyesTextures = new CycleSelector(MTPJNILib.TextureSlot.Eyes,
            new int[]{
                    R.drawable.texture_eyes_sunglasses,
                    R.drawable.texture_eyes_glasses,
                    R.drawable.texture_eyes_monocle,
                    R.drawable.texture_eyes_mask,
                    R.drawable.texture_eyes_eyepatch,
                    R.drawable.texture_eyes_evil
            });

    private CycleSelector moustacheTextures = new CycleSelector(MTPJNILib.TextureSlot.Moustache,
            new int[]{
                    R.drawable.texture_moustache_dad,
                    R.drawable.texture_moustache_magician
            });

    private CycleSelector neckTextures = new CycleSelector(MTPJNILib.TextureSlot.Neck,
            new int[]{
                    R.drawable.texture_neck_bowtie,
                    R.drawable.texture_neck_pearl,
                    R.drawable.texture_neck_dollar
            });

    /**
     * Receives ControlsView events. Most handlers restart the keep-screen-on timer, and those that
     * change the output set needsRender so the next share renders again.
     */
    private ControlsView.ControlsListener controlsCallback = new ControlsView.ControlsListener() {
        @Override
        public void onStopRecording() {
            // Both runnables go to a new Handler on the calling thread. The controls are disabled
            // first, and stopRecording runs only 600 ms later.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    controlsView.setEnabled(false);
                }
            });

            scheduleScreenOn();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRecording();
                }
            }, 600L);
        }

        @Override
        public void onStartRecording() {
            // A new recording invalidates any previously rendered video.
            needsRender = true;

            scheduleScreenOn();

            controlsView.setEnabled(false);
            // startRecording may only request the microphone permission and reset the controls.
            // Either way, the idle state is shown 500 ms later.
            startRecording();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlsView.showIdleState();
                }
            }, 500L);
        }

        @Override
        public void onStopPlaying() {
            scheduleScreenOn();

            // The controls stay disabled while playback stops and are re-enabled 500 ms later.
            controlsView.setEnabled(false);
            stopPlayback();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlsView.setEnabled(true);
                }
            }, 500L);
        }

        @Override
        public void onStartPlaying() {
            scheduleScreenOn();

            analytics.logEvent("play");
            // The bar shows playback progress and keeps the screen-on timer re-arming.
            // playbackListener.onMessage hides it when playback ends.
            progressBar.setVisibility(View.VISIBLE);
            startPlayback();
        }

        @Override
        public void onPitchChangeFinished() {
            analytics.logEvent("voice_changed");

            templateChanged = true;
            needsRender = true;
            // The pitch is stored in semitones on the points so that a saved template and the JSON
            // passed to FeatureSelection carry it.
            features.pitch = ControlsView.ratioToSemitones(controlsView.getPitch());

            scheduleScreenOn();

            // Before Marshmallow, the pitch is baked into the recording by reprocessing it now.
            // From Marshmallow on, processRecording uses ratio 1, and the pitch is applied in
            // startPlayback and renderPreview instead.
            if (!BuildFlags.hasMarshmallow) {
                processRecording();
            }
        }

        @Override
        public void onShare() {
            analytics.logEvent("share");
            scheduleScreenOn();

            // Rendering runs only when the status's readStatus is "ENABLED". Otherwise
            // PermissionStates.onActivityStarted is called instead.
            if (subscriptionState.readStatus.equals("ENABLED")) {
                renderAndShare();
            } else {
                PermissionStates.onActivityStarted(PetActivity.this);
            }
        }

        @Override
        public void onHeadMovementOn() {
            analytics.logEvent("head_movement_on");
            needsRender = true;
            scheduleScreenOn();
            // The native head-movement setting is global, so it affects both the live view and any
            // later export.
            MTPJNILib.mtpglTurnHeadMovementOn();
        }

        @Override
        public void onHeadMovementOff() {
            analytics.logEvent("head_movement_off");
            needsRender = true;
            scheduleScreenOn();
            MTPJNILib.mtpglTurnHeadMovementOff();
        }
    };

    private Handler delayHandler = new Handler();

    /**
     * Keeps the screen on for at least two minutes after the last interaction. Each call cancels
     * the pending check and posts a new one 120000 ms ahead. When the check fires while the
     * progress bar is visible or recording is still running, it re-arms itself; otherwise it
     * clears the flag.
     */
    private void scheduleScreenOn() {
        // Clearing the pending check first keeps at most one timer alive; without it, every
        // interaction would leave another check queued.
        delayHandler.removeCallbacksAndMessages(null);

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar.getVisibility() == View.VISIBLE || controlsView.isRecording()) {
                    scheduleScreenOn();
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }, 2 * 60 * 1000);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each selector's position is saved by index. A missing caption is saved as "", so a
        // restore can tell that no overlay existed.
        savedInstanceState.putInt(KEY_FRAME_STATE, frameTextures.getIndex());
        savedInstanceState.putInt(KEY_HAT_STATE, hatTextures.getIndex());
        savedInstanceState.putInt(KEY_EYES_STATE, eyesTextures.getIndex());
        savedInstanceState.putInt(KEY_MOUSTACHE_STATE, moustacheTextures.getIndex());
        savedInstanceState.putInt(KEY_NECKLACE_STATE, neckTextures.getIndex());
        savedInstanceState.putSerializable(KEY_TEXT_STATE1, textOverlay != null ? textOverlay.first : "");
        savedInstanceState.putSerializable(KEY_TEXT_STATE2, textOverlay != null ? textOverlay.second : "");

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // When a key is missing, -1 is passed to setIndex.
        frameTextures.setIndex(savedInstanceState.getInt(KEY_FRAME_STATE, -1));
        hatTextures.setIndex(savedInstanceState.getInt(KEY_HAT_STATE, -1));
        eyesTextures.setIndex(savedInstanceState.getInt(KEY_EYES_STATE, -1));
        moustacheTextures.setIndex(savedInstanceState.getInt(KEY_MOUSTACHE_STATE, -1));
        neckTextures.setIndex(savedInstanceState.getInt(KEY_NECKLACE_STATE, -1));

        String dialogLine1 = savedInstanceState.getString(KEY_TEXT_STATE1, "");
        String dialogLine2 = savedInstanceState.getString(KEY_TEXT_STATE2, "");
        // The overlay is recreated only when at least one line is non-empty. A saved state with no
        // overlay restores null, and so does a pair of two empty lines the user typed.
        if (!dialogLine1.isEmpty() || !dialogLine2.isEmpty()) {
            textOverlay = new Pair<>(dialogLine1, dialogLine2);
        }

        // Lets onResume show the pet without waiting for the enter transition and skip the intro
        // animation.
        restored = true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView; calling
        // requestFeature after the content is set throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pet);

        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("result_session");

        templateChanged = false;
        fromActivity = getIntent().getStringExtra("from_activity");
        if (fromActivity == null) {
            fromActivity = "";
        }
        isUserTemplate = getIntent().getBooleanExtra("is_user_template", false);
        // The intent must carry "image_uri"; it identifies the image for loading, rendering,
        // templates and deletion.
        imageUri = Uri.parse(getIntent().getStringExtra("image_uri"));

        // A single size is used for both width and height, so the points are built for a square
        // image.
        int size = ImageUtils.getImageSize(imageUri);
        float density = getResources().getDisplayMetrics().density;

        recorder = new SoundEngine(getApplicationContext());
        pleaseWaitTextView = findViewById(R.id.please_wait_text_view);
        progressBar = findViewById(R.id.progress_bar);

        petView = findViewById(R.id.surface_view);
        controlsView = findViewById(R.id.controls_view);

        // set up model features
        try {
            // If the features JSON cannot be parsed, the points are built from the image size and
            // density alone.
            features = new FacePoints(size, size, density, new JSONObject(getIntent().getStringExtra("features_json")));
        } catch (JSONException e) {
            features = new FacePoints(size, size, density);
        }

        // ControlsView works with a frequency ratio and FacePoints stores semitones, so the value
        // is converted here and converted back in onPitchChangeFinished and saveTemplateEdits.
        controlsView.setPitch(ControlsView.semitonesToRatio(features.pitch));
        controlsView.setHeadMovementSwitch(true);
        // Native head movement starts on, matching the switch set just above, and the filter mode
        // starts at 0.
        MTPJNILib.mtpglTurnHeadMovementOn();
        MTPJNILib.mtpglSetFilterMode(0);
        controlsView.setControlsListener(controlsCallback);

// region image views

        sharedImageView = findViewById(R.id.shared_element_image_view);
        sharedImageView.setClipToOutline(true);

        placeholderImageView = findViewById(R.id.placeholder_image_view);
        // The placeholder shows the still photo until SurfaceWaitTask reveals the GL view and
        // hides it.
        placeholderImageView.setVisibility(View.VISIBLE);

        // The photo is loaded at the crop screen's maximum size and set on both the shared-element
        // view and the placeholder.
        int imageSize = ImageCropActivity.getMaxImageSize(getApplicationContext());
        com.bumptech.glide.request.target.SimpleTarget<Bitmap> imageTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(imageSize, imageSize) {
            @Override
            public void onResourceReady(Bitmap resource,
                          com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                PetActivity.this.sharedImageView.setImageBitmap(resource);
                PetActivity.this.placeholderImageView.setImageBitmap(resource);
            }
        };

        loadImage(imageUri).into(imageTarget);

// endregion

        petView.setImageUri(imageUri);
        petView.setFeatures(features);

// region mode buttons

        frameButton = findViewById(R.id.mode_frame_button);
        hatButton = findViewById(R.id.mode_hat_button);
        eyesButton = findViewById(R.id.mode_eyes_button);
        moustacheButton = findViewById(R.id.mode_moustache_button);
        neckButton = findViewById(R.id.mode_neck_button);
        textButton = findViewById(R.id.mode_text_button);

        modeButtons = new ArrayList<>();
        modeButtons.add(frameButton);
        modeButtons.add(hatButton);
        modeButtons.add(eyesButton);
        modeButtons.add(moustacheButton);
        modeButtons.add(neckButton);
        modeButtons.add(textButton);

        // Button i gets modeIcons[i + 1], skipping the title icon. For example, hatButton at index
        // 1 gets mode_icon_hat.
        for (int i = 0; i < modeButtons.size(); i++) {
            final ImageButton button = modeButtons.get(i);
            Glide.with(getApplicationContext())
                    .load(modeIcons[i + 1])
                    .into(new Target<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            button.setImageDrawable(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable placeholder) {

                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }

                        // Reporting SIZE_ORIGINAL tells Glide to deliver the drawable at its own
                        // size instead of fitting a view size.
                        @Override
                        public void getSize(SizeReadyCallback cb) {
                            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);

                        }

                        @Override
                        public void removeCallback(SizeReadyCallback cb) {

                        }

                        // getRequest returns null and setRequest discards its argument, so this
                        // target holds no request that Glide could find later.
                        @Override
                        public com.bumptech.glide.request.Request getRequest() {
                            return null;
                        }

                        @Override
                        public void setRequest(com.bumptech.glide.request.Request request) {

                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                        }
                    });
        }

// endregion

// region header

        headerView = findViewById(R.id.floating_header);
        headerView.setViewFeatures(isUserTemplate);
        headerView.applyBlur(this, true);

        // Edit and delete listeners are attached only for user templates.
        if (isUserTemplate) {
            headerView.setEditFeaturesOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analytics.logEvent("edit");

                    // Edits are saved before leaving. When the screen came from FeatureSelection,
                    // it returns there by finishing; otherwise it starts FeatureSelection.
                    saveTemplateEdits();
                    if (fromActivity.equals("FeatureSelection")) {
                        finishToTemplate();
                    } else {
                        openFeatureSelection();
                    }
                }
            });
            headerView.setDeleteTemplateOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analytics.logEvent("delete");

                    deleteTemplate();
                }
            });
        }

// endregion

        setupModeButton(frameButton, frameTextures, "frame");
        setupModeButton(hatButton, hatTextures, "hat");
        setupModeButton(eyesButton, eyesTextures, "eyes");
        setupModeButton(moustacheButton, moustacheTextures, "moustache");
        setupModeButton(neckButton, neckTextures, "neck");
        // The text button gets no selector; its click opens the caption dialog instead of cycling
        // textures.
        setupModeButton(textButton, null, "text");

        // The GL view calls this listener to get the current accessory textures and text; see
        // textureRequestListener.
        petView.setOnModeTexturesRequestedListener(textureRequestListener);

        needsRender = true;

        setupTransitions();

        // A default status is set here; onResume replaces it through buildStatus before any button
        // can be clicked.
        subscriptionState = new PermissionStatus();
    }

    /**
     * Runs only on Lollipop and later. It sets fade transitions and the shared-element transition
     * for the photo, and shows the pet once that transition ends. On older versions, or after a
     * restore, onResume calls showPet itself.
     */
    private void setupTransitions() {
        if (!BuildFlags.hasLollipop) {
            return;
        }

        getWindow().setAllowEnterTransitionOverlap(true);
        getWindow().setAllowReturnTransitionOverlap(true);

        getWindow().setEnterTransition(new Fade());
        getWindow().setExitTransition(new Fade());

        getWindow().setReenterTransition(new Fade());
        getWindow().setReturnTransition(new Fade());

        Transition changeBounds = DialogUtils.createSharedTransition();
        getWindow().setSharedElementEnterTransition(changeBounds);
        sharedImageView.setTransitionName("shared_pet_image");

        // update corners
        sharedImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the corner radius is set once, after the first
                // layout, at 5% of the width: a 1000 px wide view gets a 50 px radius. mutate
                // keeps the change from reaching other users of the same background drawable.
                sharedImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                GradientDrawable drawable = (GradientDrawable) sharedImageView.getBackground().mutate();
                drawable.setCornerRadius(sharedImageView.getWidth() * 0.05f);
            }
        });

        // show pet after transition
        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The listener is removed so that no later transition calls showPet again.
                placeholderImageView.setVisibility(View.VISIBLE);
                getWindow().getSharedElementEnterTransition().removeListener(this);

                showPet();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
    }

    /**
     * Makes the GL view visible and resumes its rendering, then starts SurfaceWaitTask to swap out
     * the still images. It is called from the transition end, from onResume, in debug mode and
     * after a failed render.
     */
    private void showPet() {
        sharedImageView.setVisibility(View.VISIBLE);
        petView.setVisibility(View.VISIBLE);
        petView.onResume();

        new SurfaceWaitTask(this).execute();
    }

    /**
     * Hides all six buttons, then after the delay reveals them one by one with a zoom. Offsets
     * start at 50 and grow by 35, so the buttons appear at 85, 120, 155, 190, 225 and 260 ms after
     * the delay; with 1200 the first appears 1285 ms after the call.
     */
    private void animateButtonsIn(final long delay) {
        for (ImageButton button : modeButtons) {
            button.setVisibility(View.INVISIBLE);
        }

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int offset = 50;
                for (final ImageButton button : modeButtons) {
                    offset += 35;
                    button.setVisibility(View.INVISIBLE);

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            button.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.ZoomIn)
                                    .duration(100L)
                                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                                    .playOn(button);
                        }
                    }, offset);
                }
            }
        }, delay);

        headerView.fadeIn();
    }

// region sharing

    private void renderAndShare() {
        // checkStoragePermission returns true after requesting the permission. The render is then
        // retried from onResume through writeStorageGranted.
        if (checkStoragePermission()) {
            return;
        }

        controlsView.setEnabled(false);
        setButtonsEnabled(false);

        // When nothing changed since the last share and the file still exists, that file is shared
        // again, and the callback has nothing to update.
        if (!needsRender && renderedFile != null && renderedFile.exists()) {
            shareFile(renderedFile, new Runnable() {
                @Override
                public void run() {
                    // do nothing
                }
            });
            return;
        }

        // The GL view is paused for the whole render and the progress bar takes over. The shared
        // photo view is shown over the paused surface.
        petView.onPause();
        setLoading(true);

        sharedImageView.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, File> renderTask = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                return renderInBackground(params);
            }

            // On Marshmallow and later, renderPreview applies the current pitch first and fills
            // the bar's first 40%. If it returns true, the export is skipped and null is returned,
            // which onRendered treats like a failure. Otherwise the export fills the bar from 40%
            // to 100%. Before Marshmallow, the export alone runs and still starts at 40%.
            protected File renderInBackground(Void... params) {
                File output = null;

                boolean didRunPreview = false;
                if (BuildFlags.hasMarshmallow) {
                    didRunPreview = renderPreview(0.4f);
                }
                if (!didRunPreview) {
                    output = renderVideo(0.6f);
                }

                if (BuildFlags.hasMarshmallow) {
                    // On Marshmallow and later, a final shift at ratio 1.0 with no listener runs
                    // on this background thread before onPostExecute.
                    recorder.runPitchShift(1.0f, null);
                }

                return output;
            }

            @Override
            protected void onPostExecute(File output) {
                onRendered(output);
            }

            protected void onRendered(final File file) {
                analytics.logEvent("video_rendered");

                // The exporter is cleared so that cancelActiveWork no longer treats this finished
                // export as work to cancel.
                exporter = null;
                // A paused activity gets no UI update here. Its export was stopped through
                // onProgress or onPause.
                if (resumed) {
                    scheduleScreenOn();
                    setLoading(false);

                    if (file != null) {
                        // After a successful render, the status is rebuilt through initStatus, and
                        // both the saved and the exported counters are incremented.
                        subscriptionState = PermissionStates.initStatus(PetActivity.this);

                        // update stats
                        UsageStats stats = UsageStatsStore.load(PetActivity.this);
                        stats.savedCount++;
                        stats.exportCount++;
                        UsageStatsStore.save(PetActivity.this, stats);

                        Toast.makeText(getApplicationContext(), R.string.saved_to_gallery, Toast.LENGTH_LONG).show();
                        // renderedFile is cached and needsRender cleared only after the chooser
                        // has been launched for this file.
                        shareFile(file, new Runnable() {
                            @Override
                            public void run() {
                                needsRender = false;
                                renderedFile = file;
                            }
                        });
                    } else {
                        showPet();
                    }
                }
            }
        };

        renderTask.execute();
    }

    /**
     * Scans the file into the media store to get a content URI for it. It then builds an
     * ACTION_SEND intent for that URI, grants read access to every app that can handle it, and
     * opens the chooser. onShared is posted through uiHandler so it runs on the main thread.
     */
    private void shareFile(final File file, final Runnable onShared) {
        MediaScannerConnection.scanFile(
                this,
                new String[]{file.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType(getContentResolver().getType(uri));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);

                        // Read permission is granted to each resolving package explicitly, in
                        // addition to the flag set on the intent.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        analytics.logEvent("share_options_requested");
                        SocialSharerWithFacebookEvent.shareWithChooser(PetActivity.this, intent, "Share");

                        uiHandler.post(onShared);
                    }
                }
        );
    }

    /**
     * Runs on the render task's background thread and returns the exported file, or null on
     * failure. The exporter gets the same texture listener as the live view, so it receives the
     * same accessories and captions. IOException dialogs are posted to the UI thread.
     */
    private File renderVideo(final float scale) {
        File output = null;
        try {
            exporter = new VideoExporter(getApplicationContext(), recorder, imageUri, features);
            exporter.setOnModeTexturesRequestedListener(textureRequestListener);
            output = exporter.export(new ProgressListener() {
                @Override
                public boolean onProgress(float progress) {
                    // Export progress p maps to 1 - scale + p * scale of the bar. With scale 0.6,
                    // p = 0.5 gives (0.4 + 0.3) * 1000 = 700.
                    progressBar.setProgress((int) ((1 - scale + progress * scale) * 1000));
                    // Returning true asks the exporter to stop; this happens once the activity is
                    // no longer resumed.
                    return !resumed;
                }

                @Override
                public void onError(Throwable error) {
                    if (error != null) {
                        DialogUtils.showMessageDialog(getString(R.string.error_title_generic), error.getMessage(), PetActivity.this, false);
                        DialogUtils.logError(getApplicationContext(), "VIDEO_EXPORT", error.getMessage(), error);
                    }
                }
            });
        } catch (final IOException e) {
            e.printStackTrace();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showMessageDialog(getString(R.string.error_title_generic), e.getMessage(), PetActivity.this, false);
                    DialogUtils.logError(getApplicationContext(), "VIDEO_EXPORT", e.getMessage(), e);
                }
            });
        }
        return output;
    }

// endregion

    private boolean renderPreview(final float scale) {
        return recorder.runPitchShift(controlsView.getPitch(), new ProgressListener() {
            @Override
            public boolean onProgress(float progress) {
                progressBar.setProgress((int) (progress * scale * 1000));
                return false;
            }

            @Override
            public void onError(Throwable error) {
                if (error != null) {
                    DialogUtils.showMessageDialog(getString(R.string.error_title_generic), error.getMessage(), PetActivity.this, false);
                }
            }
        });
    }

    /**
     * Pushes each of the five selectors' current texture and extra value into the renderer,
     * followed by the caption lines, or two empty lines when there is no overlay.
     */
    private SceneRenderer.TexturesReadyListener textureRequestListener = new SceneRenderer.TexturesReadyListener() {
        @Override
        public void onReady(SceneRenderer renderer) {
            for (CycleSelector slot : new CycleSelector[]{frameTextures, hatTextures, eyesTextures, moustacheTextures, neckTextures}) {
                renderer.setModeTexture(slot.getTextureSlot(), slot.currentValue(), slot.currentExtra());
            }

            if (textOverlay != null) {
                renderer.setText(textOverlay.first, textOverlay.second);
            } else {
                renderer.setText("", "");
            }
        }
    };

    /**
     * Builds the click animation once: a 100 ms zoom-out followed by a 150 ms bounce-in. Every
     * accepted click replays it.
     */
    private void setupModeButton(final ImageButton button, final CycleSelector slot, final String label) {
        final YoYo.AnimationComposer buttonSelect = YoYo.with(Techniques.ZoomOut)
                .duration(100L)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        YoYo.with(Techniques.BounceIn)
                                .duration(150L)
                                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                                .playOn(button);
                    }
                });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needsRender = true;
                scheduleScreenOn();

                // needsRender and the screen timer are updated even when the click is ignored
                // because showPet has not yet made the GL view visible.
                if (petView.getVisibility() != View.VISIBLE) {
                    return;
                }

                // Accessories apply only when writeStatus is "ENABLED". Otherwise an "_attempt"
                // event is logged, and a key such as "fx_hat" is passed to
                // PermissionStates.onActivityMessage.
                if (subscriptionState.writeStatus.equals("ENABLED")) {
                    analytics.logEvent("set_" + label);

                    if (slot == null) {
                        showAddTextDialog();
                    } else {
                        // The selector advances and the new texture goes to the live view. The
                        // exporter picks up the same choice later through textureRequestListener.
                        slot.advance();
                        petView.setModeTexture(slot.getTextureSlot(), slot.currentValue(), slot.currentExtra());
                    }

                    buttonSelect.playOn(button);
                } else {
                    analytics.logEvent("set_" + label + "_attempt");
                    PermissionStates.onActivityMessage(PetActivity.this, "fx_" + label);
                }
            }
        });
    }

    /**
     * Prefills both fields from the current overlay. Done replaces the overlay with both lines,
     * even empty ones, and sends them to the live view. Closing the dialog any other way leaves
     * textOverlay unchanged.
     */
    public void showAddTextDialog() {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        // Inflated with no parent, since the AlertDialog supplies its own container through
        // setView.
        final View dialogView = dialog.getLayoutInflater().inflate(R.layout.view_add_text_dialog_body, null, false);

        final EditText topEdit = dialogView.findViewById(R.id.top_edit_text);
        final EditText bottomEdit = dialogView.findViewById(R.id.bottom_edit_text);
        if (textOverlay != null) {
            topEdit.setText(textOverlay.first);
            bottomEdit.setText(textOverlay.second);
        }

        dialog.setTitle(R.string.add_text);
        dialog.setView(dialogView);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String topLine = topEdit.getText().toString();
                        String bottomLine = bottomEdit.getText().toString();
                        textOverlay = new Pair<>(topLine, bottomLine);
                        petView.setText(textOverlay.first, textOverlay.second);
                    }
                }
        );

        // Focus and the soft keyboard are requested only once the dialog is shown and the field is
        // attached to a window.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                topEdit.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(topEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        dialog.show();
    }

    /**
     * Stops playback, recording and shifting, and cancels any export; onRendered later sees
     * resumed false and skips the UI. The GL view is paused and the face marked not ready, and
     * onResume hides the view until it is shown again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        recorder.stopPlayback();
        recorder.stopRecording();
        recorder.stopShifting();

        if (exporter != null) {
            exporter.cancel();
        }

        petView.onPause();
        faceReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scheduleScreenOn();

        // When a shifted file exists, the controls are enabled so it can be played; otherwise they
        // go to the idle state. reset runs in both cases.
        if (recorder.hasShiftedFile()) {
            controlsView.setEnabled(true);
        } else {
            controlsView.showIdleState();
        }
        controlsView.reset();
        setButtonsEnabled(true);
        setLoading(false);

        // The GL view stays hidden until showPet runs from one of the paths below or from the
        // transition end listener.
        petView.setVisibility(View.GONE);

        // While a storage grant is pending, showPet is skipped here; renderAndShare below runs
        // instead and calls showPet only if the render fails.
        if (!BuildFlags.hasLollipop || restored) {
            if (!writeStorageGranted) {
                showPet();
            }
        }

        if (BuildFlags.debugMode) {
            showPet();
        }

        if (!restored) {
            animateButtonsIn(1200);
        }

        // Every later resume counts as restored, so it shows the pet directly without the intro
        // animation.
        restored = true;

        // Pending grants are consumed after the permission dialog has closed: a recording is
        // started, or the share render is retried.
        if (recordAudioGranted) {
            controlsView.toggleRecord();
            recordAudioGranted = false;
        }

        if (writeStorageGranted) {
            writeStorageGranted = false;
            renderAndShare();
        }

        ensureMediaVolume();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RatingPrefs.maybeRequestRating(PetActivity.this);
            }
        }, 700);

        // replace placeholder with petView
        placeholderImageView.setVisibility(View.INVISIBLE);

        faceReady = false;

        // refresh status
        DisabledLog.log("SubsPetActivity", "refreshing permissions status");
        // The rebuilt status is the one mode buttons and the share button check until the next
        // resume or render.
        subscriptionState = PermissionStates.buildStatus(this);
        if (subscriptionState.isPro()) {
            DisabledLog.log("SubsTemplateSelection", "Pro Status Active - " + Integer.toString(subscriptionState.shareCount) + " shares used");
        } else {
            DisabledLog.log("SubsTemplateSelection", "Free Status Active - " + Integer.toString(subscriptionState.shareCount) + " shares used");
        }
    }

    /**
     * Works on a copy so that resizing to the image size leaves the live points alone. The copy
     * gets the current pitch in semitones and is stored as a user template for this image URI. The
     * flag is cleared first, so one change is saved at most once.
     */
    private void saveTemplateEdits() {
        if (isUserTemplate && templateChanged) {
            templateChanged = false;

            TemplateManager manager = new TemplateManager(this);
            int size = ImageUtils.getImageSize(imageUri);
            FacePoints editedFeatures = features.copy();
            editedFeatures.resize(size, size);
            editedFeatures.pitch = ControlsView.ratioToSemitones(controlsView.getPitch());
            manager.addUserTemplate(editedFeatures.toJson(), imageUri);
        }
    }

    /**
     * Raises the music stream to at least 20% of its maximum and never lowers it. With a maximum
     * of 15, the floor is (int)(15 * 0.2) = 3, so a volume of 2 becomes 3 and a volume of 5 is
     * unchanged. Any exception is printed and ignored.
     */
    private void ensureMediaVolume() {
        int minimumVolumePercent = 20;
        try {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int minimumVolume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (minimumVolumePercent / 100.0));
            int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (minimumVolume > current) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, minimumVolume, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When work is in progress, back only cancels it and re-enables the controls. Otherwise edits
     * are saved and the screen is left. From TemplateSelection, the still images are shown and the
     * header faded, and 1 ms later the GL view is removed from its container before the default
     * back handling. From anywhere else, exitToPrevious always takes its second branch and opens
     * TemplateSelectionActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Override
    public void onBackPressed() {
        if (cancelActiveWork()) {
            Toast.makeText(getApplicationContext(), R.string.cancelled, Toast.LENGTH_SHORT).show();
            controlsView.setEnabled(true);
            setButtonsEnabled(true);
        } else {
            saveTemplateEdits();

            if (!fromActivity.equals("TemplateSelection")) {
                exitToPrevious();
            } else {
                sharedImageView.setVisibility(View.VISIBLE);
                placeholderImageView.setVisibility(View.VISIBLE);
                headerView.fadeOut();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup container = findViewById(R.id.surface_view_container);
                        container.removeView(petView);
                        PetActivity.super.onBackPressed();
                    }
                }, 1);
            }
        }
    }

    private Handler loadingHandler = new Handler();

    /**
     * The progress bar appears at once, but "please wait" appears only if loading is still on
     * after 1.5 s, at 1.7 times the button label size (20 px becomes 34 px). Turning loading off
     * cancels that pending label.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);

            loadingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pleaseWaitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (controlsView.getButtonLabelsTextSize() * 1.7));
                    pleaseWaitTextView.setVisibility(View.VISIBLE);
                }
            }, 1500);
        } else {
            loadingHandler.removeCallbacksAndMessages(null);
            progressBar.setVisibility(View.INVISIBLE);
            pleaseWaitTextView.setVisibility(View.GONE);
        }
    }

    /**
     * On Marshmallow and later, the recording was processed at ratio 1, so the pitch is applied
     * here at playback. Earlier versions play the already-shifted file at ratio 1.
     */
    private void startPlayback() {
        float pitch = 1;
        if (BuildFlags.hasMarshmallow) {
            pitch = controlsView.getPitch();
        }
        recorder.startPlayback(pitch, playbackListener);
    }

    private void stopPlayback() {
        progressBar.setVisibility(View.INVISIBLE);
        recorder.stopPlayback();
        // Setting voice power to 0 stops the view from reacting to the sound that was playing.
        petView.setVoicePower(0);
    }

    /**
     * If the microphone permission had to be requested, the controls are reset and recording
     * starts later from onResume. Engine callbacks go through runOnUiThread before touching views.
     */
    private void startRecording() {
        if (checkRecordPermission()) {
            controlsView.reset();
            return;
        }

        ResultListener recordingCallback = new ResultListener() {
            @Override
            public void onFailure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        analytics.logEvent("record_stop");

                        controlsView.reset();
                        stopRecording();
                        DialogUtils.showMessageDialog(getString(R.string.error_title_generic), message, PetActivity.this, false);
                    }
                });
            }

            // At the limit, the audio recorded so far is stopped and processed, and then the limit
            // message shows RECORDING_LIMIT seconds.
            @Override
            public void onLimitReached() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                        DialogUtils.showMessageDialog(getString(R.string.error_title_generic),
                                getString(R.string.error_recording_limit, RECORDING_LIMIT), PetActivity.this, false);
                    }
                });
            }
        };

        recorder.startRecording(recordingCallback);
        analytics.logEvent("record");
    }

    /**
     * Every stop is followed by a pitch-shift pass over the recording.
     */
    private void stopRecording() {
        recorder.stopRecording();
        analytics.logEvent("record_stop");
        processRecording();
    }

    /**
     * Before Marshmallow, the current ratio is baked into the file; later versions use ratio 1 and
     * apply the pitch at playback or render. The UI stays locked until onError runs. onError
     * restores the UI and counts a recording whether or not it receives an exception, and only a
     * non-null exception shows a dialog.
     */
    private void processRecording() {
        float pitch = 1;
        if (!BuildFlags.hasMarshmallow) {
            pitch = controlsView.getPitch();
        }

        setLoading(true);
        controlsView.setEnabled(false);
        setButtonsEnabled(false);

        recorder.startPitchShift(pitch, new ProgressListener() {
            @Override
            public boolean onProgress(float progress) {
                progressBar.setProgress((int) (progress * 1000));
                return false;
            }

            @Override
            public void onError(Throwable exception) {
                scheduleScreenOn();
                setLoading(false);
                controlsView.reset();
                controlsView.setEnabled(true);
                setButtonsEnabled(true);

                UsageStats stats = UsageStatsStore.load(PetActivity.this);
                stats.recordingCount++;
                UsageStatsStore.save(PetActivity.this, stats);

                if (exception != null) {
                    DialogUtils.showMessageDialog(getString(R.string.error_title_generic), exception.getMessage(), PetActivity.this, false);
                }
            }
        });
    }

    /**
     * Enables or disables all six mode buttons together with the header buttons.
     */
    private void setButtonsEnabled(boolean enabled) {
        frameButton.setEnabled(enabled);
        hatButton.setEnabled(enabled);
        eyesButton.setEnabled(enabled);
        moustacheButton.setEnabled(enabled);
        neckButton.setEnabled(enabled);
        textButton.setEnabled(enabled);

        headerView.setButtonsEnabled(enabled);
    }

    /**
     * onProgress passes voice power straight to the GL view but posts the progress update through
     * uiHandler. onMessage ends playback in the controls, hides the bar, and shows a non-null
     * message as an error.
     */
    private AudioListener playbackListener = new AudioListener() {
        @Override
        public void onProgress(final float progress, double power) {
            petView.setVoicePower((float) power);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress((int) (progress * 1000));
                }
            });
        }

        @Override
        public void onMessage(String message) {
            scheduleScreenOn();
            controlsView.showPlaybackFinished();
            progressBar.setVisibility(View.INVISIBLE);

            if (message != null) {
                DialogUtils.showMessageDialog(getString(R.string.error_title_generic), message, PetActivity.this, false);
            }
        }
    };
    /**
     * readStatus gates sharing and writeStatus gates accessories. It is replaced in onResume and
     * after a successful render.
     */
    private PermissionStatus subscriptionState = null;

    /**
     * Codes 200 and 199 are the ones used by checkRecordPermission and checkStoragePermission.
     * Each request asks for one permission, so only the first result is checked. A grant only sets
     * a flag; onResume acts on it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 200: {
                if (granted) {
                    recordAudioGranted = true;
                } else {
                    DialogUtils.showPermissionExplanation(R.string.perm_needed_explanation_audio, this);
                }

                break;
            }
            case 199: {
                if (granted) {
                    writeStorageGranted = true;
                } else {
                    DialogUtils.showPermissionExplanation(R.string.perm_needed_explanation_video, this);
                }
                break;
            }
        }
    }

    /**
     * Returns true when a request was issued and the caller must stop. Runtime checks apply only
     * above API 22, since earlier versions grant permissions at install.
     */
    private boolean checkRecordPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                analytics.logEvent("record_denied");
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 200);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the request was issued; renderAndShare then returns and is retried through
     * writeStorageGranted.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 199);
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the URI as a bitmap through the app's ImageLoader, using the application context.
     */
    private GlideRequestBuilder<Bitmap> loadImage(Uri imageUri) {
        return ImageLoader.with(getApplicationContext())
                .asBitmap()
                .load(imageUri);
    }

    /**
     * Each kind of work is checked on its own, so several can be cancelled at once. The result is
     * true when any of them was active, and onBackPressed uses that to decide whether back only
     * cancels.
     */
    private boolean cancelActiveWork() {
        boolean cancelled = false;

        if (controlsView.isRecording()) {
            controlsView.toggleRecord();
            cancelled = true;
        }

        if (controlsView.isPlaying()) {
            controlsView.togglePlay();
            cancelled = true;
        }

        if (recorder.isShifting()) {
            recorder.stopShifting();
            cancelled = true;
        }

        if (exporter != null) {
            exporter.cancel();
            cancelled = true;
        }

        return cancelled;
    }

// region header

    private void finishToTemplate() {
        cancelActiveWork();

        sharedImageView.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup container = findViewById(R.id.surface_view_container);
                container.removeView(petView);
                PetActivity.super.onBackPressed();
            }
        }, 1);
    }

    /**
     * Resizes the live points to the image size before serializing them into the intent, so they
     * stay resized after this call. The activity then finishes after its transition.
     */
    private void openFeatureSelection() {
        cancelActiveWork();
        Intent intent = new Intent(this, FeatureSelectionActivity.class);
        intent.putExtra("image_uri", imageUri.toString());

        int size = ImageUtils.getImageSize(imageUri);
        features.resize(size, size);

        intent.putExtra("features_json", features.toJson().toString());

        intent.putExtra("no_shared_element_transition", true);

        startActivity(intent);
        supportFinishAfterTransition();
    }

    /**
     * Does nothing for bundled templates. A user template is removed by its image URI, and the
     * screen then returns to template selection.
     */
    private void deleteTemplate() {
        if (isUserTemplate) {
            cancelActiveWork();

            TemplateManager manager = new TemplateManager(this);
            manager.removeUserTemplate(imageUri);

            if (fromActivity.equals("TemplateSelection")) {
                finishToTemplate();
            } else {
                Intent intent = new Intent(this, TemplateSelectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

// endregion

    private void exitToPrevious() {
        cancelActiveWork();

        if (fromActivity.equals("TemplateSelection")) {
            finishToTemplate();
        } else {
            Intent intent = new Intent(this, TemplateSelectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Called from SurfaceWaitTask's background thread.
     */
    public void markFaceReady() {
        faceReady = true;
    }

    /**
     * Holds the activity through a WeakReference so the background wait does not keep it alive. It
     * polls petView.isReady every 50 ms for up to 3 s and then sleeps 1.6 s more, so it takes at
     * most about 4.6 s. It then marks the face ready, resets the face natively on the UI thread,
     * and 50 ms later swaps the still images for the GL view.
     */
    private static class SurfaceWaitTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<PetActivity> activityRef;

        public SurfaceWaitTask(PetActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitForSurface(params);
        }

        @SuppressLint("WrongThread")
        protected Void waitForSurface(Void... params) {
            // The reference is checked on every pass, so polling ends early once the activity is
            // collected.
            long startTime = System.currentTimeMillis();
            // wait up to 3 seconds for the surface to become ready
            while (activityRef.get() != null && !activityRef.get().petView.isReady()
                    && System.currentTimeMillis() - startTime < 3000) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Any exception here, including one from a cleared reference, is swallowed, and the
            // task still reaches onPostExecute.
            try {
                Thread.sleep(1600);
                activityRef.get().markFaceReady();
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            resetFace(result);
        }

        protected void resetFace(Void result) {
            if (activityRef.get() != null) {
                final PetActivity activity = activityRef.get();

                // The native face is reset before the GL view is revealed, 50 ms later.
                MTPJNILib.mtpglResetFace();

                activity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is read again inside the delayed runnable, because the
                        // activity can be gone by the time it runs.
                        final PetActivity activity = activityRef.get();
                        if (activityRef.get() != null) {
                            activity.petView.setVisibility(View.VISIBLE);
                            activity.placeholderImageView.setVisibility(View.INVISIBLE);
                            activity.sharedImageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 50);
            }
        }
    }
}
