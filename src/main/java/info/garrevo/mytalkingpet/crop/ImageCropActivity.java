/*
 * Loads a picked image, shows it for confirmation and stores a square JPEG crop for the feature
 * editor. onCreate starts a background decode sized for the crop, and onImageLoaded shows the
 * bitmap and enables the button. confirmCrop then crops, writes the file and hands its Uri to
 * FeatureSelectionActivity before finishing. The confirm button is the gate: it stays disabled
 * until a bitmap is loaded and while a save runs. decodeImage and getMaxImageSize are also used by
 * the feature editor view, so changing them affects both screens.
 */
package info.garrevo.mytalkingpet.crop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import info.garrevo.mytalkingpet.features.FeatureSelectionActivity;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.templates.TemplateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picked image (extra "imageURL") to its centre square, keeps it as a JPEG in the user
 * templates folder and opens the feature screen on it.
 */
public class ImageCropActivity extends AppCompatActivity {

    /**
     * Pixel size of kept images; the video encoder renders 640x640 too.
     */
    private static final int CROP_SIZE = 640;

    private ImageView imageView;
    private ProgressBar progressBar;
    private Button confirmButton;
    private Bitmap image;

    /**
     * The square size the screens lay out: nine tenths of the screen's shorter side.
     */
    public static int getMaxImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen gives min 1080, times 0.9 is 972 pixels; the cast truncates
        // any fraction.
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.9f);
    }

    public static int getCropSize(Context context) {
        return CROP_SIZE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        imageView = findViewById(R.id.crop_image_view);
        progressBar = findViewById(R.id.crop_progress_bar);
        confirmButton = findViewById(R.id.crop_confirm_button);

        // The view shows the image centre-cropped at the laid-out square size, which is the part
        // that is kept.
        int size = getMaxImageSize(this);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = size;
        params.height = size;
        imageView.setLayoutParams(params);

        // Disabled until onImageLoaded has a bitmap, so confirmCrop never runs before the image is
        // there.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCrop();
            }
        });

        final Uri imageUri = getIntent().getParcelableExtra("imageURL");
        final ContentResolver resolver = getContentResolver();
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // The short side is kept at CROP_SIZE or more, so the later scale to CROP_SIZE
                    // shrinks the image rather than enlarging it, unless the source itself is
                    // smaller.
                    return decodeImage(resolver, imageUri, CROP_SIZE);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onImageLoaded(bitmap);
            }
        }.execute();
    }

    private void onImageLoaded(Bitmap bitmap) {
        // The decode can end after the user has left; the result is dropped rather than touching
        // the views of a finished activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progressBar.setVisibility(View.GONE);

        if (bitmap == null) {
            // A null bitmap stands for both a thrown exception and data the decoder could not
            // read; the confirm button stays disabled.
            DialogUtils.showAlertFromResources(R.string.crop_error_title, R.string.crop_error_message, this, true);
            return;
        }

        image = bitmap;
        imageView.setImageBitmap(bitmap);
        confirmButton.setEnabled(true);
    }

    private void confirmCrop() {
        if (image == null) {
            return;
        }
        // Disabled before saving so a second tap cannot write a second file; it is enabled again
        // only when the save fails.
        confirmButton.setEnabled(false);

        Uri croppedUri;
        try {
            // Cropping and encoding run on the main thread, working on the bitmap decoded earlier.
            croppedUri = saveCrop(cropSquare(image, CROP_SIZE));
        } catch (IOException e) {
            e.printStackTrace();
            confirmButton.setEnabled(true);
            DialogUtils.showAlertFromResources(R.string.crop_error_title, R.string.crop_error_save_message, this, false);
            return;
        }

        Intent intent = new Intent(this, FeatureSelectionActivity.class);
        // The file Uri travels as a string extra, not as a Parcelable.
        intent.putExtra("image_uri", croppedUri.toString());
        // No points yet: the feature screen starts from its default layout.
        intent.putExtra("features_json", "{}");
        intent.putExtra("from_new_image_crop", true);
        startActivity(intent);
        // Finishing takes the crop screen off the back stack, so leaving the feature screen does
        // not return here.
        finish();
    }

    /**
     * Writes the crop into the user templates folder, where the template list names its images.
     */
    private Uri saveCrop(Bitmap cropped) throws IOException {
        File dir = new TemplateManager(this).getUserTemplatesDir();
        // The file name carries the save time in milliseconds.
        File file = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");

        OutputStream out = new FileOutputStream(file);
        try {
            // compress returns false when it cannot encode the bitmap; that becomes an IOException
            // so confirmCrop shows the save error. The JPEG quality is 90 of 100.
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("could not encode " + file.getName());
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * The centre square of the bitmap scaled to size by size pixels.
     */
    static Bitmap cropSquare(Bitmap bitmap, int size) {
        // Example: a 1200x800 bitmap has side 800 and offsets x (1200-800)/2 = 200 and y 0, so
        // columns 200 to 999 are kept; the 800 square is then scaled with filtering to size by
        // size.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }

    /**
     * Decodes the image upright, subsampled no further than keeping its shorter side at least
     * minSide pixels.
     */
    public static Bitmap decodeImage(ContentResolver resolver, Uri uri, int minSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        int shortSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // The sample size doubles while halving once more still leaves the short side at least
        // minSide. Example: short side 3000 and minSide 640: 3000/2 = 1500 and 3000/4 = 750 pass,
        // 3000/8 = 375 fails, so sampleSize is 4 and the decoded short side is about 750.
        while (shortSide / (sampleSize * 2) >= minSide) {
            sampleSize *= 2;
        }

        // A new Options object drops inJustDecodeBounds, and the stream is opened again because
        // the first decode used up the old one.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = resolver.openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // The decoder returns null for data it cannot read; callers get that null, not an
        // exception.
        if (bitmap == null) {
            return null;
        }

        // The rotation is done after subsampling, so it works on the smaller bitmap; for 90 and
        // 270 the width and height swap.
        int degrees = readRotation(resolver, uri);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Camera photos are stored sideways with an EXIF orientation tag.
     */
    private static int readRotation(ContentResolver resolver, Uri uri) {
        // ExifInterface only takes an InputStream from Android N on, so images on older versions
        // are never rotated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        try {
            InputStream in = resolver.openInputStream(uri);
            try {
                int orientation = new ExifInterface(in).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A tag or stream that cannot be read counts as upright instead of failing the whole
            // decode.
            return 0;
        }
    }
}
