package info.garrevo.mytalkingpet.ui;

import android.graphics.Bitmap;

import com.bumptech.glide.f.g;
import com.bumptech.glide.i;
import com.bumptech.glide.load.c.a.j;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;

/**
 * Request options whose chained calls return this type instead of {@link com.bumptech.glide.f.g}.
 */
public final class GlideRequestOptions extends g implements Cloneable {
    /**
     * Each override only forwards to the named final method of the same meaning. Keep each pair in
     * step.
     */
    @Override
    public g a() {
        return copyOptions();
    }

    @Override
    public g a(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public g a(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public g a(g other) {
        return applyOptions(other);
    }

    @Override
    public g a(i priority) {
        return priority(priority);
    }

    @Override
    public g a(j downsampleStrategy) {
        return downsample(downsampleStrategy);
    }

    @Override
    public g a(h option, Object value) {
        return setOption(option, value);
    }

    @Override
    public g a(l transformation) {
        return transform(transformation);
    }

    @Override
    public g a(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public g b(com.bumptech.glide.load.engine.i strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public g b(com.bumptech.glide.load.g key) {
        return signature(key);
    }

    @Override
    public g b(Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    public g b(boolean onlyRetrieveFromCache) {
        return onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    /**
     * Goes through copyOptions, so clones are GlideRequestOptions too.
     */
    @Override
    public Object clone() {
        return copyOptions();
    }

    @Override
    public g d() {
        return dontTransform();
    }

    @Override
    public g e() {
        return dontAnimate();
    }

    @Override
    public g f() {
        return centerInside();
    }

    @Override
    public g g() {
        return centerCrop();
    }

    @Override
    public g h() {
        return fitCenter();
    }

    /**
     * These casts assume each superclass call returns an instance of this class.
     * GlideRequestManager wraps plain options so that this holds for stored options.
     */
    public final GlideRequestOptions sizeMultiplier(
            float sizeMultiplier) {
        return (GlideRequestOptions) super.a(sizeMultiplier);
    }

    public final GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions) super.a(skip);
    }

    public final GlideRequestOptions diskCacheStrategy(
            com.bumptech.glide.load.engine.i strategy) {
        return (GlideRequestOptions) super.b(strategy);
    }

    public final GlideRequestOptions priority(i priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    public final GlideRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions) super.b(onlyRetrieveFromCache);
    }

    public final GlideRequestOptions overrideSize(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    public final GlideRequestOptions signature(com.bumptech.glide.load.g key) {
        return (GlideRequestOptions) super.b(key);
    }

    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions) super.a();
    }

    /**
     * The generic signature keeps the value's type matched to the option.
     */
    public final <T> GlideRequestOptions setOption(h<T> option, T value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    public final GlideRequestOptions setResourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    public final GlideRequestOptions downsample(j downsampleStrategy) {
        return (GlideRequestOptions) super.a(downsampleStrategy);
    }

    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.d();
    }

    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.e();
    }

    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.f();
    }

    /**
     * Accepts only Bitmap transformations, while the raw override forwards anything.
     */
    public final GlideRequestOptions transform(l<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    public final GlideRequestOptions applyOptions(g other) {
        return (GlideRequestOptions) super.a(other);
    }

    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.h();
    }
}
