/*
 * Registers the app's Glide module with default options, because applyOptions leaves the builder
 * unchanged.
 */
package info.garrevo.mytalkingpet.ui;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

public final class GlideAppModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(Context context,
                               GlideBuilder builder) {
        // Do nothing.
    }
}
