/*
 * Every lookup goes through ImageUtils.getFile with one fixed file name, so the existence check
 * and the Uri handed to the photo screens always point to the same file.
 */
package info.garrevo.mytalkingpet.defaultimage;

import android.content.Context;
import android.net.Uri;

import info.garrevo.mytalkingpet.shared.ImageUtils;

import java.io.File;

/**
 * A default pet image kept in the app's storage (files/default_image.jpg). When one is there, the
 * photo screens use it instead of asking the gallery.
 */
public class DefaultImages {

    private static File defaultImageFile(Context context) {
        return ImageUtils.getFile(context, "default_image.jpg");
    }

    public static boolean hasDefaultImage(Context context) {
        // Checked on every call, so a file added or removed later is seen at once.
        return defaultImageFile(context).exists();
    }

    public static Uri getDefaultImageUri(Context context) {
        return Uri.fromFile(defaultImageFile(context));
    }
}
