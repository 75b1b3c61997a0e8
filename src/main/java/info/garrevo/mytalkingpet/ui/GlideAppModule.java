package info.garrevo.mytalkingpet.ui;

import android.content.Context;

import com.bumptech.glide.f_2;

public final class GlideAppModule extends com.bumptech.glide.d.a_2 {
    /**
     * Empty on purpose: the builder keeps its defaults.
     */
    @Override
    public void a(Context context,
                               f_2 builder) {
        // Do nothing.
    }
}
