/*
 * Startup screen that runs one-off maintenance, then loads permissions, skin updates and the
 * license check before opening template selection. onCreate first runs StartupTracker-gated steps,
 * and a failed asset copy stops it there. It then builds a ParallelTaskGroup whose three tasks run
 * one at a time inside a TaskList. The list's complete step calls navigateToTemplates whether the
 * tasks succeed or fail. Timed callbacks reveal a download panel and then a cancel button that
 * interrupts the list, while backPressed and finishRequested decide whether the last step opens
 * templates or just closes.
 */
package info.garrevo.mytalkingpet.startup;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import info.garrevo.mytalkingpet.MyTalkingPetApplication;
import info.garrevo.mytalkingpet.audio.SoundEngine;
import info.garrevo.mytalkingpet.permissions.PermissionStates;
import info.garrevo.mytalkingpet.permissions.PermissionStatus;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.AnimationHelper;
import info.garrevo.mytalkingpet.shared.AppBackgroundView;
import info.garrevo.mytalkingpet.shared.DeviceId;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.shared.DisabledLog;
import info.garrevo.mytalkingpet.shared.MTPFirebaseMessagingService;
import info.garrevo.mytalkingpet.shared.NotificationScheduler;
import info.garrevo.mytalkingpet.shared.ObjectStore;
import info.garrevo.mytalkingpet.shared.UsageStats;
import info.garrevo.mytalkingpet.shared.UsageStatsStore;
import info.garrevo.mytalkingpet.shared.task.CompleteStep;
import info.garrevo.mytalkingpet.shared.task.ParallelTaskGroup;
import info.garrevo.mytalkingpet.shared.task.Task;
import info.garrevo.mytalkingpet.shared.task.TaskList;
import info.garrevo.mytalkingpet.startup.content.OnlineContentManager;
import info.garrevo.mytalkingpet.startup.content.Skin;
import info.garrevo.mytalkingpet.templates.TemplateManager;
import info.garrevo.mytalkingpet.templates.TemplateSelectionActivity;
import info.garrevo.mytalkingpet.ui.TextAndImageButton;

import java.util.Map;

public class StartupActivity extends AppCompatActivity {

    AppBackgroundView sceneryView;
    View container;
    View iconImage;
    ProgressBar progressBar;
    ImageView splashImageView;
    TextAndImageButton cancelButton;
    LinearLayout downloadLayout;
    /**
     * Used by navigateToTemplates to keep the screen up for at least 400 ms when no splash exists.
     */
    long startTime;
    boolean downloadLayoutShown = false;
    boolean cancelButtonShown = false;
    /**
     * Set through requestFinish by the license task on denial; read when navigation runs.
     */
    boolean finishRequested = false;
    boolean backPressed = false;

    private AppEventsLogger eventLogger;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_startup);

        // The device id becomes the event logger's user id before the logger is created.
        AppEventsLogger.setUserID(DeviceId.getDeviceId(this));
        eventLogger = AppEventsLogger.newLogger(this);

        final TemplateManager templateManager = new TemplateManager(this);

        final StartupTracker startupTracker = new StartupTracker(this);

        // run startup steps that run before control continues onto activity initialization
        boolean continueLoading = startupTracker.checkIfVersionChanged(new StartupStep() {
            @Override
            public boolean execute() {
                DisabledLog.log("startup", "copying new default templates from assets");
                // Returning false here, after the storage error dialog, makes onCreate stop below.
                boolean assetsCopied = templateManager.copyDefaultAssets();
                if (!assetsCopied) {
                    DialogUtils.showMessageDialog(getString(R.string.error_title_local_storage), getString(R.string.error_message_local_storage, "Device maybe out of application storage space"), StartupActivity.this, true);
                }
                return assetsCopied;
            }
        });
        // Stopping here skips the views, the startup tasks and recordStartup, so only the layout
        // is shown.
        if (!continueLoading) return;

        startupTracker.checkIfVersionChanged(new StartupStep() {
            @Override
            public boolean execute() {
                new SoundEngine(getApplicationContext()).release();
                return true;
            }
        });

        // Orphan image cleanup goes through the tracker with an interval of 5.
        startupTracker.checkEveryNthTick(5, new StartupStep() {
            @Override
            public boolean execute() {
                templateManager.deleteOrphanImages();
                return true;
            }
        });

        startupTracker.check(new StartupStep() {
            @Override
            public boolean execute() {
                // Stats are loaded, updated with the account type and saved, then rebuilt into a
                // bundle that becomes the event logger's user properties.
                UsageStats usageStats = UsageStatsStore.load(StartupActivity.this);
                PermissionStatus status = PermissionStates.buildStatus(StartupActivity.this);
                // build flavor compared with the free flavor
                if ("paid".equals("free")) {
                    usageStats.pro = status.isPro();
                    if (status.isPro()) {
                        usageStats.subscriptionType = ObjectStore.getString(StartupActivity.this, "key_facebook_subscription_type", null);
                        usageStats.accountType = "subscription";
                    } else {
                        usageStats.subscriptionType = null;
                        usageStats.accountType = "free";
                    }
                } else {
                    // paid version
                    usageStats.pro = null;
                    usageStats.subscriptionType = null;
                    usageStats.accountType = "paid";
                }

                UsageStatsStore.save(StartupActivity.this, usageStats);

                // Built from the stored stats, so it includes the values saved just above.
                Bundle facebookParams = UsageStatsStore.toBundle(StartupActivity.this);

                for (String key: facebookParams.keySet())
                {
                    DisabledLog.log("Bundle Debug", key + " = \"" + facebookParams.get(key) + "\"");
                }

                AppEventsLogger.updateUserProperties(facebookParams, null);
                return true;
            }
        });

        startupTracker.check(new StartupStep() {
            @Override
            public boolean execute() {
                // Returns at once; the id is fetched in the background and saved later on the main
                // thread.
                storeAdvertisingId();
                MTPFirebaseMessagingService.registerToken(StartupActivity.this);
                return true;
            }
        });

        NotificationScheduler.scheduleReminders(this);

        startupTracker.recordStartup();

        // load views
        container = findViewById(R.id.container);
        sceneryView = findViewById(R.id.scenery_view);
        sceneryView.refreshBackground(this);
        splashImageView = findViewById(R.id.splash_screen_image);
        iconImage = findViewById(R.id.icon_image);
        cancelButton = findViewById(R.id.cancel_button);
        progressBar = findViewById(R.id.progress_bar);
        downloadLayout = findViewById(R.id.download_layout);

        // Both start hidden and are revealed by the delayed callbacks below.
        downloadLayout.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        backPressed = false;

        MyTalkingPetApplication app = (MyTalkingPetApplication)getApplication();
        Task<Void,Void> downloadTask = OnlineContentManager.makeSkinUpdateTask(this);
        Task<Void,Void> permissionTask = PermissionStates.createInitTask(app);

        ParallelTaskGroup<Void, Void> startupOperationParallelTasks = new ParallelTaskGroup<Void, Void>("startup_parallel_task");
        // With a cap of one, the tasks run strictly in the order added: permissions, download,
        // license. A failure does not stop later tasks, because the group waits for all three
        // before exiting.
        startupOperationParallelTasks
            .addTask(permissionTask)
            .addTask(downloadTask)
            .addTask(LicenseTaskFactory.createLicenseTask(this))
            .setMaxConcurrency(1);

        // Wrapping the group in a list lets the complete step run on both success and error, so
        // templates open either way.
        final TaskList<Void, Map<String, Void>> startupTasks = startupOperationParallelTasks
            .toTaskList()
            .setCompleteStep(new CompleteStep() {
                @Override
                protected void execute() {
                    DisabledLog.log("StartupActivity", "entering template selection activity");
                    navigateToTemplates();
                }
            });

        final Handler handler = new Handler(Looper.getMainLooper());
        // Timeline: the download panel appears 2000 ms after this call and the cancel button 5000
        // ms after that, at 7000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationHelper.bounceIn(downloadLayout, 0, 300);
                downloadLayoutShown = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnimationHelper.bounceIn(cancelButton, 0, 300);
                        // The click handler is attached only once the button is visible.
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AnimationHelper.zoomOut(cancelButton, 300);
                                // record cancel button tapped event
                                eventLogger.logEvent("cancel_update");
                                // The interrupt passes down through the list and the group to
                                // unfinished children. How soon loading stops depends on how each
                                // child handles it, and the complete step still runs when the
                                // group exits.
                                startupTasks.interrupt();
                            }
                        });
                        cancelButtonShown = true;
                    }
                }, 5000); // show cancel button after 5 seconds
            }
        }, 2000); // show download layout after 2 seconds

        // Tasks default to the main thread and onCreate runs there, so the list's first step
        // enters inside this call.
        startupTasks.go(null);
    }

    /**
     * Called from the startup list's complete step after all startup tasks have exited.
     */
    private void navigateToTemplates() {
        Skin skin = OnlineContentManager.getCurrentSkin(this);

        final Runnable runLater = new Runnable() {
            @Override
            public void run() {
                // When a finish was requested or back was pressed, the activity closes without
                // opening templates.
                if (!finishRequested && !backPressed) {
                    Intent intent = new Intent(StartupActivity.this, TemplateSelectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Zero resources turn off the transition animation.
                    overridePendingTransition(0, 0);
                    finish();
                } else {
                    StartupActivity.this.finish();
                }
            }
        };

        downloadLayout.setVisibility(View.INVISIBLE);

        // Splash timeline: a 300 ms fade in, then a fade out delayed 4400 ms that lasts 300 ms, so
        // runLater is posted about 5000 ms after this point.
        if (skin.getSplash(this) != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(skin.getSplash(this).getAbsolutePath(), null);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            splashImageView.setImageDrawable(drawable);
            splashImageView.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(300).onEnd(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    YoYo.AnimationComposer closeComposer = YoYo.with(Techniques.FadeOut).duration(300).delay(4400).onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            StartupActivity.this.splashImageView.setVisibility(View.INVISIBLE);
                            // After a back press runLater is not posted at all.
                            if (!backPressed) {
                                (new Handler()).post(runLater);
                            }
                        }
                    });
                    // The icon and the panel are hidden once the splash has faded in, and the
                    // background is refreshed behind it.
                    StartupActivity.this.iconImage.setVisibility(View.INVISIBLE);
                    StartupActivity.this.downloadLayout.setVisibility(View.INVISIBLE);
                    sceneryView.refreshBackground(StartupActivity.this);
                    closeComposer.playOn(splashImageView);
                }
            }).playOn(splashImageView);
        } else {
            // Example: 150 ms after onCreate the wait is 250 ms. After 600 ms it is max(-200, 0) =
            // 0, and runLater is posted at once.
            long delay = 400;
            long timeElapsed = System.currentTimeMillis() - startTime;
            delay = Math.max(delay - timeElapsed, 0);
            (new Handler()).postDelayed(runLater, delay);
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set after the superclass handling and is read later by runLater and by the
        // splash callback.
        super.onBackPressed();
        backPressed = true;
    }


    private void storeAdvertisingId() {
        // doInBackground runs on a background thread and onPostExecute on the main thread, so the
        // blocking fetch stays off the main thread.
        class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... voids) {
                return fetchAdvertisingId(voids);
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                saveAdvertisingId(advertisingId);
            }

            protected String fetchAdvertisingId(Void... voids) {
                AdvertisingIdClient.Info info = null;
                try {
                    // This call blocks and may throw; any failure leaves info null.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch(Exception e) {
                    // the id stays null if it cannot be fetched
                }

                String id = null;
                try {
                    id = info.getId();
                } catch(Exception e) {
                    // catch null pointer exception in info if info is null
                }
                return id;
            }

            protected void saveAdvertisingId(String advertisingId) {
                // A null id is stored as is when the fetch failed.
                ObjectStore.putString(StartupActivity.this, "key_advertising_id", advertisingId);
            }
        }

        new AdvertisingIdTask().execute();
    }

    /**
     * Only sets the flag; the activity closes when navigateToTemplates runs.
     */
    public void requestFinish() {
        finishRequested = true;
    }
}
