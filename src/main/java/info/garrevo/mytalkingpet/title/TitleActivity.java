/*
 * Runs the title screen: it fades in a logo and two buttons, then gets an image from the camera,
 * the gallery or DefaultImages and hands its Uri to ImageCropActivity. Before the camera starts,
 * launchCamera checks storage permission on newer platforms and creates an empty JPEG. It exposes
 * that file through a FileProvider Uri kept in photoUri, which onActivityResult later passes to
 * the cropper. If a permission request is pending, onRequestPermissionsResult calls launchCamera
 * again once it is granted. The static helpers take the activity as an argument, and hideViewsThen
 * sets viewsHidden so that onResume shows the views again.
 */
package info.garrevo.mytalkingpet.title;

import android.Manifest;
import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.defaultimage.DefaultImages;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.Animations;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.ui.TextAndImageButton;
import info.garrevo.mytalkingpet.ui.TextBounds;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TitleActivity extends AppCompatActivity {
    /**
     * Request codes route results: the first two are checked in onActivityResult and the third in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CHOOSE_GALLERY = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 199;

    ImageView logoImageView;
    TextAndImageButton takePhotoButton;
    TextAndImageButton choosePhotoButton;
    ViewGroup container;
    AppEventsLogger eventsLogger;
    boolean viewsHidden = false;
    /**
     * Content Uri that the camera writes to; it is kept in the saved instance state because the
     * activity can be recreated while the camera app is in front.
     */
    private Uri photoUri;
    /**
     * Not saved with the instance state, so after recreation it is null: the media scan is then
     * skipped, but the cropper still gets photoUri.
     */
    private File photoFile;

    // Scales both button labels to the largest size at which the text fits in every button.
    static void fitButtonTextSizes(TitleActivity activity) {
        TextAndImageButton[] buttons = {activity.takePhotoButton, activity.choosePhotoButton};
        // Starting at the largest float makes the first Math.min take the first button's ratio.
        float scale = Float.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            TextAndImageButton button = buttons[i];
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0F);
            TextBounds bounds = button.measureText();
            // Text is measured at 30dip and padded by 40%. For example, a 300-wide view with
            // 100-wide text gives 300/140 ≈ 2.14, and a 60-high view with 40-high text gives 60/56
            // ≈ 1.07. The smaller ratio wins, so the size becomes about 32dip.
            scale = Math.min(Math.min(button.getTextViewWidth() / (bounds.getWidth() * 1.4F),
                    button.getTextViewHeight() / (bounds.getHeight() * 1.4F)), scale);
        }
        float textSize = 30.0F * scale;
        for (int i = 0; i < 2; i++) {
            buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    static void hideViewsThen(TitleActivity activity, Runnable onHidden) {
        // Explode needs API 21 or later; on older devices the views just disappear without
        // animating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionManager.beginDelayedTransition(activity.container, new Explode());
        }
        activity.logoImageView.setVisibility(View.INVISIBLE);
        activity.takePhotoButton.setVisibility(View.INVISIBLE);
        activity.choosePhotoButton.setVisibility(View.INVISIBLE);
        // The callback runs 250ms later, giving the transition time to play before onHidden acts.
        new Handler().postDelayed(onHidden, 250L);
        activity.viewsHidden = true;
    }

    static void choosePhoto(TitleActivity activity) {
        // When DefaultImages already has an image, the gallery picker is skipped and that image goes
        // straight to the cropper.
        if (DefaultImages.hasDefaultImage(activity.getApplicationContext())) {
            activity.openCropper(DefaultImages.getDefaultImageUri(activity.getApplicationContext()));
        } else {
            // Any image MIME type is accepted, and the result comes back under
            // REQUEST_CHOOSE_GALLERY.
            Intent pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(pickIntent, REQUEST_CHOOSE_GALLERY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        container = findViewById(R.id.container);
        logoImageView = findViewById(R.id.logo_image_view);
        takePhotoButton = findViewById(R.id.take_photo_button);
        choosePhotoButton = findViewById(R.id.choose_photo_button);
        eventsLogger = AppEventsLogger.newLogger(this);
        takePhotoButton.setWeights(3f, 1.5f);
        choosePhotoButton.setWeights(3f, 1.5f);
        takePhotoButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ButtonLayoutListener(this));

        takePhotoButton.setOnClickListener(new TakePhotoClickListener(this));
        choosePhotoButton.setOnClickListener(new ChoosePhotoClickListener(this));
        Glide.with(getApplicationContext()).load(R.drawable.title_screen_icon).into(logoImageView);
        final ImageButton acknowledgementsButton = findViewById(R.id.acknowledgements_button);
        acknowledgementsButton.setOnClickListener(new AcknowledgementsClickListener(this));
        Animations.fadeIn(logoImageView, 0L, 500L);
        Animations.fadeIn(takePhotoButton, 500L, 500L);
        Animations.fadeIn(choosePhotoButton, 500L, 500L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views hidden before leaving for the camera or cropper are shown again when the user
        // comes back.
        if (viewsHidden) {
            logoImageView.setVisibility(View.VISIBLE);
            takePhotoButton.setVisibility(View.VISIBLE);
            choosePhotoButton.setVisibility(View.VISIBLE);
        }
    }

    private void showButtonsDelayed() {
        // Used on the camera failure paths to bring the title buttons back 600ms after the error
        // is shown.
        new Handler().postDelayed(new ShowButtonsRunnable(this), 600L);
    }

    final void openCropper(Uri uri) {
        Intent cropIntent = new Intent(this, ImageCropActivity.class);
        // The cropper reads the Uri under the "imageURL" key, and overridePendingTransition(0, 0)
        // switches off the window animation.
        cropIntent.putExtra("imageURL", uri);
        startActivity(cropIntent);
        overridePendingTransition(0, 0);
    }

    final void launchCamera() {
        boolean permissionRequested = false;
        // Runtime permissions apply only above API 22. When the permission is missing, the method
        // requests it and does nothing else; the retry comes from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
            }
        }
        if (!permissionRequested) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A null result means no app can take a picture, so an alert is shown instead.
            if (cameraIntent.resolveActivity(getPackageManager()) == null) {
                DialogUtils.showAlertFromResources(
                        R.string.error_title_camera_unavailable,
                        R.string.error_message_camera_unavailable,
                        TitleActivity.this, false
                );
                showButtonsDelayed();
            } else {
                try {
                    // The timestamp only makes the prefix distinct, and createTempFile adds its
                    // own random part before ".jpg".
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";
                    File storageDir =
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES);
                    // The result of mkdirs is ignored; if the directory cannot be used,
                    // createTempFile throws IOException, which the catch below handles.
                    storageDir.mkdirs();
                    photoFile = File.createTempFile(
                            imageFileName,  /* prefix */
                            ".jpg",         /* suffix */
                            storageDir      /* directory */
                    );
                    // The authority string must match a FileProvider declared for this app whose
                    // paths cover the public Pictures directory.
                    photoUri = FileProvider.getUriForFile(TitleActivity.this, "info.garrevo.mytalkingpet.plus.provider", photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Below API 21 the grant flags on the intent do not reach the EXTRA_OUTPUT
                    // Uri, so each matching camera package gets read and write access explicitly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        final List<ResolveInfo> resolvedIntentActivities = getPackageManager()
                                .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                            final String packageName = resolvedIntentInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoUri,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    startActivityForResult(cameraIntent, REQUEST_CAMERA);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    String errorMessage = getString(R.string.error_message_camera_failed, ex.getMessage());
                    DialogUtils.showMessageDialog(getString(R.string.error_title_camera_unavailable), errorMessage, TitleActivity.this, false);
                    showButtonsDelayed();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture is sent to the media scanner so that the photo shows in the
        // gallery, then photoUri goes to the cropper.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            if (photoFile != null) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(photoFile));
                mediaScanIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mediaScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendBroadcast(mediaScanIntent);
            }
            openCropper(photoUri);
        } else if (requestCode == REQUEST_CHOOSE_GALLERY && resultCode == Activity.RESULT_OK) {
            // A gallery result with no data Uri is ignored and leaves the screen as it is.
            if (data != null && data.getData() != null) {
                openCropper(data.getData());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        boolean permissionWasGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (permissionWasGranted) {
                    launchCamera();
                } else {
                    DialogUtils.showPermissionExplanation(R.string.perm_needed_explanation_camera, TitleActivity.this);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored only when a capture has been set up; onRestoreInstanceState checks the key before
        // reading it, so the field keeps its value when the key is absent.
        if (photoUri != null) {
            out.putParcelable("photoUri", photoUri);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("photoUri")) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }
}
