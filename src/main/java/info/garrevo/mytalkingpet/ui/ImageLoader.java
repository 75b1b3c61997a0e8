package info.garrevo.mytalkingpet.ui;

import android.content.Context;

import com.bumptech.glide.Glide;

public class ImageLoader {
    /**
     * Glide builds its request managers as GlideRequestManager through the app's generated module
     * (com.bumptech.glide.GeneratedAppGlideModuleImpl).
     */
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }
}
