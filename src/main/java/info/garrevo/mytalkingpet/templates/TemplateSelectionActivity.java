package info.garrevo.mytalkingpet.templates;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.transition.Explode;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import info.garrevo.mytalkingpet.MyTalkingPetApplication;
import info.garrevo.mytalkingpet.audio.SoundEngine;
import info.garrevo.mytalkingpet.features.FacePoints;
import info.garrevo.mytalkingpet.main.PetActivity;
import info.garrevo.mytalkingpet.newphoto.NewPhotoActivity;
import info.garrevo.mytalkingpet.permissions.PermissionStates;
import info.garrevo.mytalkingpet.permissions.PermissionStatus;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.AnimationHelper;
import info.garrevo.mytalkingpet.shared.AppBackgroundView;
import info.garrevo.mytalkingpet.shared.BuildFlags;
import info.garrevo.mytalkingpet.shared.DisabledLog;
import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.shared.ObjectStore;
import info.garrevo.mytalkingpet.shared.UsageStats;
import info.garrevo.mytalkingpet.shared.UsageStatsStore;
import info.garrevo.mytalkingpet.startup.content.OnlineContentManager;
import info.garrevo.mytalkingpet.startup.content.Skin;
import info.garrevo.mytalkingpet.ui.FloatingHeaderView;
import info.garrevo.mytalkingpet.ui.TextAndImageButton;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lets the user pick a template or take a new photo
 */
public class TemplateSelectionActivity extends AppCompatActivity {
    // For interacting with content templates
    ArrayList<TemplateItem> templates;
    private TableLayout templateTable;   // table to host templates
    ArrayList<View> templateViews;       // the template tiles, hidden when animating out

    // An object to check what our subscription/permissions status is
    PermissionStatus subscription;

    // banner stuff
    private RelativeLayout bannerLayout;
    private ImageView bannerImage;
    private boolean hasBanner = false;
    private String campaignKey = null;

    private View headerView;             // shared layout view at the top
    private boolean headerAnimated = false;

    private boolean templatesLoaded = false;     // were the templates already loaded?
    private boolean reloadPending = false;       // reload the templates on next resume
    private long templatesVersion = -1;          // the templates version we last loaded
    private boolean transitioning = false;       // if transitioning, ignore any clicks

    private AppEventsLogger eventsLogger;

    private AppBackgroundView sceneryView;

    private FloatingHeaderView floatingHeader;
    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate and show the layout
        setContentView(R.layout.activity_template_selection);

        eventsLogger = AppEventsLogger.newLogger(this);

        // extract references to the templates table
        container = findViewById(R.id.container);
        bannerLayout = findViewById(R.id.banner);
        bannerImage = findViewById(R.id.banner_image);
        headerView = findViewById(R.id.header_view);
        templateTable = findViewById(R.id.template_selection_table);
        floatingHeader = findViewById(R.id.floating_header);
        sceneryView = findViewById(R.id.scenery_view);

        TemplateManager manager = new TemplateManager(this);

        setupBanner();

        // load templates and make table
        templates = manager.loadTemplates();
        templatesVersion = manager.getVersion();
        buildTemplateTable();
        // Marks the lists as current so the version check in onResume is skipped until a tile
        // clears this flag.
        templatesLoaded = true;

        // render the blurry background of the floating header
        floatingHeader.applyBlur(this, false);
    }

    private void setupBanner() {
        // check for banner
        final Skin skin = OnlineContentManager.getCurrentSkin(this);

        // When a banner file is present, the campaign key is also used to log an impression on
        // every resume.
        if (skin.getBanner(this) != null) {
            hasBanner = true;
            Bitmap bitmap = BitmapFactory.decodeFile(
                    skin.getBanner(this).getAbsolutePath(), null);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            bannerImage.setImageDrawable(bitmapDrawable);
            bannerLayout.setVisibility(View.VISIBLE);
            campaignKey = skin.getCampaignTrackingKey();

            // onclick of banner open the campaign URL
            if (skin.getCampaignURL() != null) {
                // A click listener is attached only when the skin has a campaign URL. Clicks are
                // logged only when a campaign key is set.
                bannerImage.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (campaignKey != null) {
                                    eventsLogger.logEvent(campaignKey + "_click");
                                }
                                Intent viewIntent =
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(skin.getCampaignURL()));
                                startActivity(viewIntent);
                            }
                        });
            }
        } else {
            hasBanner = false;
            campaignKey = null;
            bannerLayout.setVisibility(View.GONE);
            layoutBannerFallback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void checkDebugMode() {
        if (!BuildFlags.hasLollipop) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean mustReload = false;

        // (re)load the subscription status to see if I need to rebuild the table
        PermissionStatus latestSubscription = PermissionStates.buildStatus(this);

        // rebuild the table the first time, or if the subscription status changed
        if (subscription == null || !subscription.cameraStatus.equals(latestSubscription.cameraStatus)) {

            TemplateManager manager = new TemplateManager(this);
            templates = manager.loadTemplates();
            templatesVersion = manager.getVersion();

            mustReload = true;
        }

        // cache locally
        subscription = latestSubscription;

        // coming back from the new photo screen, refresh
        if (reloadPending) {
            // reload templates
            TemplateManager manager = new TemplateManager(this);
            templates = manager.loadTemplates();
            templatesVersion = manager.getVersion();
            reloadPending = false;

            mustReload = true;
        } else if (! templatesLoaded) {
            // reload templates
            TemplateManager manager = new TemplateManager(this);
            ArrayList<TemplateItem> fresh = manager.loadTemplates();

            // if size of templates are > 1 (meaning templates have been set)
            // AND version is different, then copy
            if (fresh.size() > 1 && templates.size() > 1) {
                long freshVersion = manager.getVersion();
                if (templatesVersion != freshVersion) {
                    templates = fresh;
                    templatesVersion = freshVersion;
                    mustReload = true;
                }
            }
        }

        // a forced reload of the templates was requested
        if (ObjectStore.contains(this, "key_force_template_refresh")) {
            setupBanner();
            sceneryView.refreshBackground(this);
            ObjectStore.remove(this, "key_force_template_refresh");
            mustReload = true;
        }

        if (mustReload) {
            buildTemplateTable();
        }

        templatesLoaded = true;
        // Re-enables tile clicks after coming back from a screen opened by a tile.
        transitioning = false;

        // add event logging here
        if (campaignKey != null) {
            eventsLogger.logEvent(campaignKey + "_impression");
        }

        // if the header has been animated, restart it !
        if (headerAnimated) {
            headerView.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn)
                    .duration(500)
                    .playOn(headerView);
        }

        // dispose of any shifted audio
        new SoundEngine(getApplicationContext()).deleteShiftedFile();

        checkDebugMode();

        // refresh the permission states
        PermissionStates.createRefreshTask((MyTalkingPetApplication) getApplication()).go(null);

        if (subscription.isPro()) {
            DisabledLog.log("SubsTemplateSelection", "Pro Status Active - " +
                    Integer.toString(subscription.shareCount) + " shares used");
        } else {
            DisabledLog.log("SubsTemplateSelection", "Free Status Active - " +
                    Integer.toString(subscription.shareCount) + " shares used");
        }

        floatingHeader.fadeIn();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void buildTemplateTable() {

        // start anew
        templateTable.removeAllViews();

        templateViews = new ArrayList<View>();
        TableRow currentRow = null;

        // the calculated shadow size
        int shadowSize;

        // the calculated border size
        int borderSize;

        // calculate based on 95% width, divide in half
        // determine how wide in density pixels the table is. Use to apply pixel value to inflated
        // View
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Worked example: 1080 px wide at density 3 gives 360 dp. 95% of that is 342 dp, so each
        // tile is 171 dp (513 px) and the padding is 9 dp (27 px). The result is 27 + 513 + 513 +
        // 27 = 1080 px, filling the width exactly.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        // the spacing is designed around 95% width
        float availableWidth = dpWidth * 0.95f;
        float idealElementSize = availableWidth / 2;

        // convert ideal size of element in DP to pixels
        int tileSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                idealElementSize, getResources().getDisplayMetrics());

        // padding is half of the unused width
        float unusedWidth = dpWidth - availableWidth;
        float halfUnusedWidth = unusedWidth / 2;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                halfUnusedWidth, getResources().getDisplayMetrics());

        // size the border a ratio of the tile size. For larger tiles will be bigger and vice versa
        borderSize = tileSize / 14;

        // if a banner displays, adjust padding to match
        if (hasBanner) {
            // Example: 27 px of padding becomes 67 px around the banner, with no bottom padding.
            int bannerPadding = (int) (padding * 2.5f);
            bannerLayout.setPadding(bannerPadding, bannerPadding, bannerPadding, 0);
        }

        // size the shadow elevation.
        shadowSize = tileSize / 3;
        int cornerRadius = tileSize / 13;

        // pad the table so that image content doesn't stick to side of screen
        templateTable.setPadding(padding, padding, padding, 0);

        // build some reusable layout parameters for newly created views
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        // the fixed sizes for items in the 2 x n table
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(tileSize, tileSize);

        // continue on
        for (int i = 0; i < templates.size(); i++) {

            LinearLayout wrapper;
            View tileView;

            // when starting a new row
            if (i % 2 == 0) {
                currentRow = new TableRow(this);
                currentRow.setLayoutParams(tableParams);
            }

            // special case
            if (templates.get(i).isNewPhoto()) {
                // create a (wrapper) layout to store the row, add the button to the row
                wrapper = new LinearLayout(this);
                wrapper.setOrientation(LinearLayout.HORIZONTAL);

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final TextAndImageButton newPhotoView = (TextAndImageButton) inflater.inflate(R.layout.view_new_photo_button, null);
                tileView = newPhotoView;
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                newPhotoView.setLayoutParams(params);

                // once the image view is ready, then apply rounded rect to it
                newPhotoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // For a 513 px tile this gives a 51 px corner radius.
                        newPhotoView.applyRoundedCorners(0, tileSize / 10);

                        // remove the listener once done, very important
                        // or else it will re-fire
                        newPhotoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                newPhotoView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // don't respond if transitioning
                        if (transitioning) {
                            return;
                        }

                        // open the new photo activity
                        templatesLoaded = false;
                        transitioning = true;

                        // run the explode animation on the template selection grid
                        animateOut(new Runnable() {
                            @Override
                            public void run() {
                                openNewPhoto();
                            }
                        });

                    }
                });

                // add to parent wrapper
                wrapper.addView(newPhotoView);
            } else {

                // create a (wrapper) layout to store the row, add the button to the row
                wrapper = new LinearLayout(this);
                wrapper.setOrientation(LinearLayout.HORIZONTAL);

                // get template JSON
                final JSONObject templateJSON = templates.get(i).metadata;

                // get the Uri to the image
                final Uri uri = templates.get(i).imageUri;

                // is this a user template?
                final boolean userTemplate = templates.get(i).isUserTemplate();

                // create the UI
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final TemplateImageButton buttonView = (TemplateImageButton) inflater.inflate(R.layout.view_template_button, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                buttonView.setLayoutParams(params);
                buttonView.loadImage(uri, borderSize, shadowSize, cornerRadius, 500);

                // locked templates
                final boolean locked = templates.get(i).isLocked();
                buttonView.setLocked(locked);

                wrapper.addView(buttonView);

                final ImageView mainImageView = buttonView.getMainImageView();

                // when a template is clicked
                final String imageName = templates.get(i).name;
                tileView = buttonView;
                buttonView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // don't respond if transitioning
                        if (transitioning) {
                            return;
                        }

                        // apply a quick animation on selection
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5F, 1.0F);
                        alphaAnimation.setDuration(300);
                        buttonView.setAlpha(1.0F);
                        buttonView.startAnimation(alphaAnimation);

                        // don't open locked ones
                        if (!locked) {

                            // track user and bundled templates separately
                            if (userTemplate) {
                                eventsLogger.logEvent("user_template");
                            } else {
                                Bundle eventParams = new Bundle();
                                eventParams.putString("image", imageName);
                                eventsLogger.logEvent("bundled_template", eventParams);
                            }

                            // open the main pet activity
                            templatesLoaded = false;
                            // The order is: log, block taps, fade the header, then open. openPet
                            // starts the activity on a posted runnable on Lollipop and later.
                            transitioning = true;

                            // fade out header so if user presses back doesn't show up
                            floatingHeader.fadeOut();

                            // open the pet with the template image as shared element
                            openPet(mainImageView, templateJSON, uri, userTemplate);

                        } else {
                            // Locked templates never open the pet screen. The tap is reported as
                            // "locked_template" instead.
                            PermissionStates.onActivityMessage(TemplateSelectionActivity.this,
                                    "locked_template");
                        }
                    }
                });
            }

            // apply some layout parameters to each element
            wrapper.setLayoutParams(rowParams);

            // add the wrapper (with the button in it) to the row with both columns
            currentRow.addView(wrapper);

            // when the second column is done, or on the last item, add the row
            if (i % 2 == 1 || (i == (templates.size() - 1))) {
                templateTable.addView(currentRow);
            }

            // animate first 'n' items with a pop-up effect
            if (i < 10) {
                // Only the first 10 tiles bounce in, staggered by 60 ms each, so tile 9 starts at
                // 540 ms. Later tiles appear without animation.
                AnimationHelper.bounceIn(wrapper, i * 60, 500);
            }

            // Indexes match this.templates, and the list is what animateOut hides.
            templateViews.add(tileView);
        }
    }

    private void layoutBannerFallback() {

        // banner layout parameters based on the screen width
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        int margin = (int) (0.05f * screenWidth / 2.0f);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenWidth * 0.15f));
        bannerParams.setMargins(margin, margin * 2, margin, 0);
    }

    /**
     * Run an animation on the template selection table that is "explode like"
     */
    private void animateOut(final Runnable after) {

        // Explode needs Lollipop. Before it the tiles are hidden without a transition.
        if (BuildFlags.hasLollipop) {
            Transition explode = new Explode();
            explode.setDuration(300);
            // Must be called before the visibility changes below, so the Explode transition can
            // capture the start state and animate the tiles out.
            TransitionManager.beginDelayedTransition(container, explode);
        }

        for (int i = 0; i < templateViews.size(); i++) {
            View view = templateViews.get(i);
            // Only tiles that are currently shown are hidden, so the transition animates just the
            // visible ones.
            if (view.isShown()) {
                view.setVisibility(View.INVISIBLE);
            }
        }

        // let the transition run, then fire off after
        // Waits 700 ms, well past the 300 ms explode, before running the next step. reloadPending
        // is set right away, so the returning onResume reloads and rebuilds even though the tiles
        // were left invisible.
        new Handler().postDelayed(after, 700);

        // reload the templates when coming back
        reloadPending = true;
    }

    /**
     * Fire off new photo activity
     */
    private void openNewPhoto() {

        // fire off new photo activity
        Intent newPhotoIntent = new Intent(this, NewPhotoActivity.class);
        startActivity(newPhotoIntent);
        // Suppresses the default window animation, since the explode animation has already played.
        overridePendingTransition(0, 0);
    }

    /**
     * Open the pet
     */
    private void openPet(ImageView imageView, JSONObject templateJSON, Uri uri,
                         boolean userTemplate) {
        final Intent intent = new Intent(this, PetActivity.class);

        // extract face positions
        float screenDensity = getResources().getDisplayMetrics().density;

        // use the image size for both width and height
        int bitmapWidthHeight = ImageUtils.getImageSize(uri);
        FacePoints points = new FacePoints(bitmapWidthHeight, bitmapWidthHeight,
                screenDensity, templateJSON);
        String featurePointsJSON = points.toJson().toString();

        // pass in a flag if this is a user template, and also indicate the origin activity
        intent.putExtra("is_user_template", userTemplate);
        intent.putExtra("image_uri", uri.toString());
        intent.putExtra("features_json", featurePointsJSON);
        intent.putExtra("from_activity", "TemplateSelection");

        // for the shared/transition element in the new view
        if (BuildFlags.hasLollipop) {
            getWindow().setSharedElementsUseOverlay(false);
        }

        if (headerAnimated) {

            // run the fade out animation on the header, then at the end set it hidden
            YoYo.with(Techniques.FadeOut)
                    .duration(500)
                    .delay(300)
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            headerView.setVisibility(View.INVISIBLE);

                        }
                    })
                    .playOn(headerView);
        }

        if (BuildFlags.hasLollipop) {
            // for the shared photo
            Pair<View, String> p1 = Pair.create(imageView, "shared_pet_image");

            // optional navigation bar, shared as well when present
            View navigationBar = findViewById(android.R.id.navigationBarBackground);

            if (navigationBar != null) {
                // The navigation bar background is shared too, so it stays in place during the
                // scene transition.
                Pair<View, String> p2 = Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, p1, p2);
                final Bundle activityBundle = options.toBundle();

                // fire off the new activity with transition after a short delay
                // Posting defers the start until after the current click handling returns. The
                // usage stats below are saved before the pet screen actually starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent, activityBundle);
                    }
                }, 1); // wait 1 ms
            } else {

                // normal activity transition
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, p1);
                final Bundle activityBundle = options.toBundle();

                // fire off the new activity with transition after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent, activityBundle);
                    }
                }, 1); // wait 1 ms
            }
        } else {
            // compat activity transition
            startActivity(intent);
        }

        // increase usage statistics
        UsageStats usage = UsageStatsStore.load(this);
        if (userTemplate) {
            usage.userTemplatesOpened++;
        } else {
            usage.bundledTemplatesOpened++;
        }
        UsageStatsStore.save(this, usage);
    }
}
