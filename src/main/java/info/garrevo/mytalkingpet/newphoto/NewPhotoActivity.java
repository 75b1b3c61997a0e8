/*
 * Entry screen where the user picks a photo from the camera or the gallery and passes it to the
 * crop screen. Either button hides both buttons with an explode transition and runs its action 250
 * ms later. The camera path checks storage permission, creates a temporary JPEG in the public
 * Pictures directory and exposes it through a FileProvider URI; result code 1 then scans that file
 * and opens the cropper. The gallery path uses code 2, or skips the picker when a default image
 * exists outside debug mode. photoUri is kept in instance state so it survives if the activity is
 * recreated while the camera is open.
 */
package info.garrevo.mytalkingpet.newphoto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.transition.Explode;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.facebook.appevents.AppEventsLogger;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.defaultimage.DefaultImages;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.AnimationHelper;
import info.garrevo.mytalkingpet.shared.BuildFlags;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.ui.FloatingHeaderView;
import info.garrevo.mytalkingpet.ui.TextAndImageButton;
import info.garrevo.mytalkingpet.ui.TextBounds;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewPhotoActivity extends AppCompatActivity {
    /**
     * Content URI the camera app writes to. The camera result hands it to the cropper, which is
     * why it is saved and restored with instance state.
     */
    private Uri photoUri;
    /**
     * File behind photoUri, used only for the media scan. It is not saved in instance state, so
     * after recreation it is null and scanPhotoFile does nothing.
     */
    private File photoFile;
    private TextAndImageButton takePhotoButton;
    private TextAndImageButton choosePhotoButton;
    private ViewGroup container;
    /**
     * Set once the buttons are hidden for an action. onResume checks it to make them visible
     * again.
     */
    private boolean buttonsHidden = false;
    private AppEventsLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_photo);

        container = findViewById(R.id.container);

        takePhotoButton = findViewById(R.id.take_photo_button);
        choosePhotoButton = findViewById(R.id.choose_photo_button);

        logger = AppEventsLogger.newLogger(this);

        takePhotoButton.setWeights(3, 1.5f);
        choosePhotoButton.setWeights(3, 1.5f);

        // Text fitting reads measured text view sizes, so it waits for the first layout. The
        // listener removes itself, so sizing runs once.
        takePhotoButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fitButtonText();
                takePhotoButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("camera");
                // The action is delayed rather than run now so the explode transition can play
                // before another screen takes over.
                hideButtonsThen(new Runnable() {
                    @Override
                    public void run() {
                        launchCamera();
                    }
                });
            }
        });

        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("choose");
                hideButtonsThen(new Runnable() {
                    @Override
                    public void run() {
                        pickFromGallery();
                    }
                });
            }
        });

        ImageButton acknowledgementsButton = findViewById(R.id.acknowledgements_button);
        acknowledgementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the platform fragment manager because AcknowledgementsDialog extends
                // android.app.DialogFragment.
                new AcknowledgementsDialog().show(getFragmentManager(), "acknowledgements");
            }
        });

        startEntranceAnimation();

        FloatingHeaderView header = findViewById(R.id.floating_header);
        header.applyBlur(this, true);
    }

    private void startEntranceAnimation() {

        animateButtonsIn();
    }

    /**
     * Makes the buttons visible again on return from the camera, gallery or cropper. This sets
     * visibility directly and skips the bounce-in animation.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (buttonsHidden) {
            takePhotoButton.setVisibility(View.VISIBLE);
            choosePhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The delayed transition starts on the container before the visibility changes, so Explode
     * animates both buttons together. The runnable is posted on this thread's looper and runs 250
     * ms later.
     */
    private void hideButtonsThen(final Runnable runnable) {
        TransitionManager.beginDelayedTransition(container, new Explode());

        takePhotoButton.setVisibility(View.INVISIBLE);
        choosePhotoButton.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(runnable, 250);
        buttonsHidden = true;
    }

    private void animateButtonsIn() {
        AnimationHelper.bounceIn(takePhotoButton, 500, 500);
        AnimationHelper.bounceIn(choosePhotoButton, 500, 500);
    }

    /**
     * Called on camera failure paths that stay on this screen, so the hidden buttons reappear 600
     * ms after the error is shown.
     */
    private void restoreButtonsDelayed() {
        // Show the buttons again, to ensure they're not left hidden
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                takePhotoButton.setVisibility(View.VISIBLE);
                choosePhotoButton.setVisibility(View.VISIBLE);
            }
        }, 600);
    }

    /**
     * Worked example at 30 dp: a text view 200 wide with text 100 wide gives hScale 200/140 ≈
     * 1.43, and a view 60 high with text 40 high gives vScale 60/56 ≈ 1.07. The smaller value,
     * 1.07, is kept, and the smallest over both buttons wins, so both get about 32 dp. The 1.4
     * factor leaves 40% margin, and a scale above 1 enlarges the text.
     */
    private void fitButtonText() {
        TextAndImageButton[] buttons = {takePhotoButton, choosePhotoButton};

        // Starts at Float.MAX_VALUE so the first button's scale always replaces it.
        float maxFontScale = Float.MAX_VALUE;

        // We want all buttons to have the same text size, so first measure how big text needs to be
        // to fit in all buttons.
        for (TextAndImageButton button : buttons) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            TextBounds bounds = button.measureText();

            // A zero text width makes this Infinity in float arithmetic, which Math.min discards
            // as long as another scale is finite.
            float hScale = button.getTextViewWidth() / (bounds.getWidth() * 1.4f);
            float vScale = button.getTextViewHeight() / (bounds.getHeight() * 1.4f);

            maxFontScale = Math.min(Math.min(hScale, vScale), maxFontScale);
        }

        // Now set all buttons to the minimum font size that fits
        float maxFontSize = 30 * maxFontScale;
        for (TextAndImageButton button : buttons) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxFontSize);
        }
    }

    /**
     * The cropper receives the URI as the Parcelable extra "imageURL".
     * overridePendingTransition(0, 0) turns off the default activity animation.
     */
    private void openCropper(Uri imageUri) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("imageURL", imageUri);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array, which happens when the request is interrupted, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // 199 is the request code that needsStoragePermission uses. A grant restarts launchCamera
        // from the top, which checks the permission again.
        if (requestCode == 199) {
            if (granted) {
                launchCamera();
            } else {
                DialogUtils.showPermissionExplanation(R.string.perm_needed_explanation_camera, this);
            }
        }
    }

    /**
     * Returns early when a permission request had to be sent; the retry comes through
     * onRequestPermissionsResult. Shows an alert when no app can capture an image. Otherwise it
     * creates the output file and starts the camera with request code 1.
     */
    private void launchCamera() {
        if (needsStoragePermission()) {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no installed activity handles ACTION_IMAGE_CAPTURE.
        if (intent.resolveActivity(getPackageManager()) == null) {
            DialogUtils.showAlertFromResources(
                    R.string.error_title_camera_unavailable,
                    R.string.error_message_camera_unavailable,
                    this, false);

            restoreButtonsDelayed();

            return;
        }

        try {
            photoFile = createImageFile();
            photoUri =  FileProvider.getUriForFile(this,
                    "info.garrevo.mytalkingpet.plus.provider",
                    photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Every activity that matches the intent gets read and write access to photoUri, so
            // the chosen camera app can write the picture to it.
            List<ResolveInfo> resInfoList =
                    getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivityForResult(intent, 1);
        } catch (IOException e) {
            e.printStackTrace();
            String message = getString(R.string.error_message_camera_failed, e.getMessage());
            DialogUtils.showMessageDialog(
                    getString(R.string.error_title_camera_unavailable),
                    message,
                    this, false);

            restoreButtonsDelayed();
        }
    }

    private void pickFromGallery() {
        // When a default image exists and debug mode is off, the gallery is skipped and that image
        // goes straight to the cropper.
        if (DefaultImages.hasDefaultImage(getApplicationContext()) && !BuildFlags.debugMode) {
            Uri defaultImageUri = DefaultImages.getDefaultImageUri(getApplicationContext());
            openCropper(defaultImageUri);
            return;
        }

        Intent intentPhoto = new Intent();
        intentPhoto.setType("image/*");
        intentPhoto.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 2 identifies the gallery result in onActivityResult.
        startActivityForResult(intentPhoto, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the camera. The picture is already written to photoUri, so data is not read. A
        // cancelled result opens nothing, and the buttons come back through onResume.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                scanPhotoFile();
                openCropper(photoUri);
            }
        } else if (requestCode == 2) {
            // The gallery result must carry a URI in data; a missing one is ignored.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                openCropper(data.getData());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only when set. Restore checks containsKey, so an absent entry leaves photoUri
        // null.
        if (photoUri != null) {
            savedInstanceState.putParcelable("photoUri", photoUri);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("photoUri")) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    /**
     * The prefix is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile adds a
     * unique part and ".jpg", so two calls in the same second still get different files. The
     * mkdirs result is ignored; if the directory is missing, createTempFile throws IOException,
     * which launchCamera catches.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Asks the media scanner to index the new photo so gallery apps can see it. It uses a file URI
     * built from photoFile, not the content URI.
     */
    private void scanPhotoFile() {
        if (photoFile == null) {
            return;
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(photoFile));
        mediaScanIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mediaScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Runtime permission applies only above API 22. When the permission is not granted, this sends
     * the request with code 199 and returns true so the caller stops. On older versions it always
     * returns false.
     */
    private boolean needsStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permissionCheck =
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        199);
                return true;
            }
        }

        return false;
    }
}
