package info.garrevo.mytalkingpet.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.f.g;
import com.bumptech.glide.j;
import com.bumptech.glide.k;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances and wraps plain
 * request options into {@link GlideRequestOptions}.
 */
public class GlideRequestManager extends k {
    /**
     * Each override forwards to a named method returning GlideRequestBuilder.
     */
    @Override
    public j a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public j a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public j a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public j f() {
        return asBitmap();
    }

    @Override
    public j g() {
        return asDrawable();
    }

    public GlideRequestManager(
            e_2 glide,
            h lifecycle,
            m requestTracker,
            Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // The inherited fields a and b are passed through as they are.
        return new GlideRequestBuilder<ResourceType>(a, this, resourceClass, b);
    }

    /**
     * The casts assume the superclass result is a GlideRequestBuilder.
     */
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.f();
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.g();
    }

    public GlideRequestBuilder<Drawable> loadUri(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.a(uri);
    }

    public GlideRequestBuilder<Drawable> loadResourceId(Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.a(resourceId);
    }

    @Override
    protected void a(g requestOptions) {
        // Plain options are copied into a new GlideRequestOptions, so stored options always have
        // that type and its casts hold.
        if (requestOptions instanceof GlideRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new GlideRequestOptions().applyOptions(requestOptions));
        }
    }
}
