package info.garrevo.mytalkingpet.ui;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f.g;
import com.bumptech.glide.j;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Request builder whose chained calls return this type instead of {@link com.bumptech.glide.j}.
 */
public class GlideRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {
    /**
     * Each override forwards to the named method, which casts back to GlideRequestBuilder so
     * chains keep this type.
     */
    @Override
    public j a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public j a(g other) {
        return applyOptions(other);
    }

    @Override
    public j a(l transitionOptions) {
        return transition(transitionOptions);
    }

    @Override
    public j a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public j a(Object object) {
        return loadObject(object);
    }

    @Override
    public j b() {
        return copyBuilder();
    }

    /**
     * Goes through copyBuilder, so clones keep this type.
     */
    @Override
    public Object clone() {
        return copyBuilder();
    }

    /**
     * Package-private. Instances come from GlideRequestManager.asType.
     */
    GlideRequestBuilder(
            e_2 glide,
            k requestManager,
            Class<TranscodeType> transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * The casts assume the superclass returns this builder or one of the same class.
     */
    public GlideRequestBuilder<TranscodeType> applyOptions(g other) {
        return (GlideRequestBuilder<TranscodeType>) super.a(other);
    }

    public GlideRequestBuilder<TranscodeType> transition(
            l<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> loadObject(Object object) {
        return (GlideRequestBuilder<TranscodeType>) super.a(object);
    }

    public GlideRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.a(uri);
    }

    public GlideRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    public GlideRequestBuilder<TranscodeType> copyBuilder() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }
}
