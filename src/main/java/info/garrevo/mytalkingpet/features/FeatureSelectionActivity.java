/*
 * Lets the user adjust face points on a pet image, then saves them as a user template and opens
 * PetActivity. onCreate reads the image URI and an optional features JSON from the intent, builds
 * FacePoints at the image's pixel size, and passes them to FeatureSelectionView for loading and
 * editing. While the view loads, a plain ImageView shows the same bitmap and serves as the
 * shared-element target; it is swapped for the feature view once loading finishes, the enter
 * transition ends or state is restored. The view reports magnifier events to a listener that
 * places a zoomed bitmap above the touch point. The done button checks the edits, stores them and
 * starts PetActivity.
 */
package info.garrevo.mytalkingpet.features;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.main.PetActivity;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.BuildFlags;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.templates.TemplateManager;
import info.garrevo.mytalkingpet.ui.GlideRequestBuilder;
import info.garrevo.mytalkingpet.ui.ImageLoader;
import info.garrevo.mytalkingpet.ui.RoundedLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two views hold the same image: sharedElementImageView, which animates, and featureView, which
 * can be edited. Only one is shown at a time.
 */
public class FeatureSelectionActivity extends AppCompatActivity {

    private FeatureSelectionView featureView;
    private RoundedLinearLayout roundedLayout;
    private ImageView magnifyingImageView;

    private YoYo.AnimationComposer zoomInAnimation;
    private YoYo.AnimationComposer zoomOutAnimation;

    /**
     * The starting points from the intent. Later edits are read back from featureView, not from
     * this field.
     */
    private FacePoints features;
    private Uri imageUri;

    /**
     * True when the intent's from_new_image_crop extra is set. Only then does the done button
     * insist that the points were moved.
     */
    private boolean fromNewImageCrop = false;
    private boolean noSharedElementTransition = false;

    private ImageView sharedElementImageView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key is written only when the view has features, so onRestoreInstanceState may read
        // null and then leaves the view's own points in place.
        if (featureView.getFeatures() != null) {
            outState.putSerializable("key_features", featureView.getFeatures());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        FacePoints f = (FacePoints) savedInstanceState.getSerializable("key_features");
        if (f != null && featureView != null) {
            featureView.setFeatures(f);
        }

        // No enter transition runs when the activity is recreated, so the editable view is shown
        // here directly. sharedElementImageView is already set because onCreate runs before this
        // method.
        sharedElementImageView.setVisibility(View.GONE);
        featureView.setVisibility(View.VISIBLE);
        featureView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable activity and content transitions.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // Set before super.onCreate, so the logger exists before any click listener can run.
        eventLogger = AppEventsLogger.newLogger(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feature_selection);

        fromNewImageCrop = getIntent().getBooleanExtra("from_new_image_crop", false);
        noSharedElementTransition = getIntent().getBooleanExtra("no_shared_element_transition", false);
        imageUri = Uri.parse(getIntent().getStringExtra("image_uri"));

        int imageSize = ImageUtils.getImageSize(imageUri);
        float density = getResources().getDisplayMetrics().density;
        try {
            // If the JSON fails to parse, the catch builds points from only the image size and
            // display density.
            features = new FacePoints(imageSize, imageSize, density, new JSONObject(getIntent().getStringExtra("features_json")));
        } catch (JSONException e) {
            features = new FacePoints(imageSize, imageSize, density);
        }

        final SwitchCompat pointyEarsSwitch = findViewById(R.id.pointy_ears_switch);
        // The listener reads featureView only when it fires, so it is safe to register it before
        // that field is assigned at the next step.
        pointyEarsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                featureView.setPointyEars(isChecked);
            }
        });

        featureView = findViewById(R.id.feature_selection_view);

        roundedLayout = findViewById(R.id.rounded_layout);

        magnifyingImageView = findViewById(R.id.magnifying_image_view);

        ProgressBar progressBar = findViewById(R.id.progress_bar);

        zoomInAnimation = YoYo.with(Techniques.ZoomIn).duration(200).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT).onStart(new YoYo.AnimatorCallback() {
            @Override
            public void call(Animator animator) {
                magnifyingImageView.setVisibility(View.VISIBLE);
            }
        });
        zoomOutAnimation = YoYo.with(Techniques.ZoomOut).duration(200).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT).onEnd(new YoYo.AnimatorCallback() {
            @Override
            public void call(Animator animator) {
                magnifyingImageView.setVisibility(View.GONE);
            }
        });

        featureView.setMagnifyingGlassChangeListener(magnifyingListener);
        featureView.setProgressBar(progressBar);
        featureView.loadImage(features, imageUri, new Runnable() {
            @Override
            public void run() {
                // Sets the switch to match the loaded points. Setting it fires the listener above,
                // which passes the same value back to the view.
                pointyEarsSwitch.setChecked(featureView.hasPointyEars());

                // With no shared-element enter transition, the transition listener never swaps the
                // views, so the swap happens once the image has loaded.
                if (!BuildFlags.sharedElementTransitionsEnabled || noSharedElementTransition) {
                    sharedElementImageView.setVisibility(View.GONE);
                    featureView.setVisibility(View.VISIBLE);
                }
            }
        });

        FloatingActionButton doneButton = findViewById(R.id.done_adjusting_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the image and points are loaded.
                if (!featureView.isLoaded())
                    return;

                // A new crop whose points were never moved gets a reminder dialog, logged as
                // setup_reminder, and the activity stays open.
                if (fromNewImageCrop && !featureView.wereFeaturesMoved()) {
                    eventLogger.logEvent("setup_reminder");

                    DialogUtils.showMessageDialog(getString(R.string.error_title_move_features),
                            getString(R.string.error_message_move_features),
                            FeatureSelectionActivity.this,
                            false);
                    return;
                }

                eventLogger.logEvent("setup_done");

                openPetActivity();
            }
        });

        sharedElementImageView = findViewById(R.id.shared_element_image_view);
        int maxSize = ImageCropActivity.getMaxImageSize(getApplicationContext());

        // The bitmap target is sized to the crop screen's maximum image size, so the placeholder
        // image is decoded no larger than that.
        SimpleTarget imageTarget = new SimpleTarget<Bitmap>(maxSize, maxSize) {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                sharedElementImageView.setImageBitmap(resource);
            }
        };

        createImageRequest(imageUri).into(imageTarget);

        // Build flag that skips the placeholder and shows the editable view right away.
        if (BuildFlags.showFeatureViewImmediately) {
            sharedElementImageView.setVisibility(View.GONE);
            featureView.setVisibility(View.VISIBLE);
            featureView.invalidate();
        }

        setupSharedElementTransitions();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A field initializer, so it already exists when onCreate passes it to featureView.
     */
    private FeatureSelectionView.MagnifyingGlassListener magnifyingListener = new FeatureSelectionView.MagnifyingGlassListener() {
        @Override
        public void onMagnifyingGlassShown(Bitmap bitmap, int cx, int cy) {
            magnifyingImageView.setImageBitmap(bitmap);
            positionMagnifyingGlass(bitmap, cx, cy);

            // The zoom-in animation's onStart makes the magnifier visible. The zoom-out
            // animation's onEnd hides it again.
            zoomInAnimation.playOn(magnifyingImageView);
        }

        @Override
        public void onMagnifyingGlassMoved(Bitmap bitmap, int cx, int cy) {
            positionMagnifyingGlass(bitmap, cx, cy);
        }

        @Override
        public void onMagnifyingGlassHidden() {
            zoomOutAnimation.playOn(magnifyingImageView);
        }

        // cx and cy are inside roundedLayout, so its position is added to turn them into margins
        // in the parent FrameLayout. Example: a 200x200 bitmap gives offset -30; with cx=100,
        // cy=300, the layout at (16,80) and the view last measured at 200x200, left = 100+16-100 =
        // 16 and top = 300-200-30+80 = 150.
        private void positionMagnifyingGlass(Bitmap bitmap, int cx, int cy) {
            // Lift the magnifier a little above the touch point.
            int offset = (int) -(bitmap.getHeight() * 0.15);
            int layoutOffset = (int) roundedLayout.getY();
            int layoutOffsetLeft = (int) roundedLayout.getX();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) magnifyingImageView.getLayoutParams();
            params.width = bitmap.getWidth();
            params.height = bitmap.getHeight();
            // Centering uses the view's size from its last layout pass, not the width just set in
            // params.
            params.leftMargin = cx + layoutOffsetLeft - (magnifyingImageView.getWidth() / 2);
            params.topMargin = cy - magnifyingImageView.getHeight() + offset + layoutOffset;

            magnifyingImageView.setLayoutParams(params);
            magnifyingImageView.invalidate();
        }
    };

    private void setupSharedElementTransitions() {
        // With the flag off, no transitions or listeners are installed, and the views are swapped
        // only by the load callback.
        if (!BuildFlags.sharedElementTransitionsEnabled)
            return;

        getWindow().setAllowEnterTransitionOverlap(true);
        getWindow().setAllowReturnTransitionOverlap(true);

        getWindow().setEnterTransition(new Fade());
        getWindow().setExitTransition(new Fade());
        getWindow().setReenterTransition(new Fade());
        getWindow().setReturnTransition(new Fade());

        getWindow().setSharedElementExitTransition(DialogUtils.createTransition());
        getWindow().setSharedElementEnterTransition(DialogUtils.createTransition());
        getWindow().setSharedElementReenterTransition(DialogUtils.createTransition());

        // This name must match the one passed to makeSceneTransitionAnimation in openPetActivity,
        // so the other activity can pair the two views.
        sharedElementImageView.setTransitionName("shared_pet_image");

        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The swap is posted with a 1 ms delay so it runs after the transition's current
                // frame. The editable view then takes over from the placeholder.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sharedElementImageView.setVisibility(View.GONE);
                        featureView.setVisibility(View.VISIBLE);
                        featureView.invalidate();
                    }
                }, 1);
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

        getWindow().getSharedElementReenterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // On return, the placeholder is shown first so the incoming shared element lands
                // on a plain image, not the editable view.
                featureView.setVisibility(View.GONE);
                sharedElementImageView.setVisibility(View.VISIBLE);
                featureView.invalidate();
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // Once the return animation ends, the editable view is brought back the same way
                // as after the enter transition.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sharedElementImageView.setVisibility(View.GONE);
                        featureView.setVisibility(View.VISIBLE);
                        featureView.invalidate();
                    }
                }, 1);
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

        getWindow().getExitTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {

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

    private void openPetActivity() {
        TemplateManager templateManager = new TemplateManager(this);

        int imageSize = ImageUtils.getImageSize(imageUri);
        // The edited points, copied before resizing so the in-memory points keep their current
        // scale. The saved template uses the image's pixel size.
        FacePoints f = featureView.getEditedFeatures().copy();
        f.resize(imageSize, imageSize);
        // The template is stored before PetActivity starts, even though the points are also sent
        // in the intent.
        templateManager.addUserTemplate(f.toJson(), imageUri);

        final Intent intent = new Intent(this, PetActivity.class);
        intent.putExtra("is_user_template", true);
        intent.putExtra("image_uri", imageUri.toString());
        int size = ImageUtils.getImageSize(imageUri);
        // A second copy, resized the same way, is passed to PetActivity as JSON under
        // features_json.
        FacePoints f2 = featureView.getEditedFeatures().copy();
        f2.resize(size, size);
        intent.putExtra("features_json", f2.toJson().toString());
        intent.putExtra("from_activity", "FeatureSelection");

        if (BuildFlags.sharedElementTransitionsEnabled) {
            // The placeholder must be visible to serve as the shared element, so it replaces the
            // editable view before the animation options are built.
            sharedElementImageView.setVisibility(View.VISIBLE);
            featureView.setVisibility(View.GONE);

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, new Pair<View, String>(sharedElementImageView, "shared_pet_image"));
            final Bundle optionsBundle = options.toBundle();
            // Starting the activity is posted with a 1 ms delay so the visibility swap is laid out
            // before the transition captures the views.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FeatureSelectionActivity.this.startActivity(intent, optionsBundle);
                }
            }, 1);

        } else {
            startActivity(intent);
        }

    }
    /**
     * Package-private field, assigned at the start of onCreate. It logs setup_reminder and
     * setup_done from the done button.
     */
    AppEventsLogger eventLogger;

    /**
     * Returns a bitmap request for the URI without a target; the caller supplies the target with
     * into().
     */
    private GlideRequestBuilder<Bitmap> createImageRequest(Uri uri) {
        return ImageLoader.with(getApplicationContext())
                .asBitmap()
                .load(uri);
    }
}
