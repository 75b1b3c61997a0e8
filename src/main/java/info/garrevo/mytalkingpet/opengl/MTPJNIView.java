/*
 * Wraps a GLES 2.0 GLSurfaceView around one SceneRenderer that it builds at construction, sized to
 * the square image size from ImageCropActivity.getMaxImageSize. Plain setters pass values straight
 * to the renderer on the caller's thread. Texture and text changes are queued with queueEvent so
 * they run on the GL thread that owns the context. Callers can poll isReady to learn when the
 * renderer has drawn its first frame.
 */
package info.garrevo.mytalkingpet.opengl;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.features.FacePoints;
import info.garrevo.mytalkingpet.ndk.MTPJNILib;

public class MTPJNIView extends GLSurfaceView {
    private static String TAG = "MTPJNIView";

    private SceneRenderer renderer;

    public void setVoicePower(float level) {
        this.renderer.setVoicePower(level);
    }

    public MTPJNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initRenderer();
    }

    public void setImageUri(Uri imageUri) {
        this.renderer.setImageUri(imageUri);
    }

    public void setFeatures(FacePoints features) {
        this.renderer.setFeatures(features);
    }

    public void setOnModeTexturesRequestedListener(SceneRenderer.TexturesReadyListener listener) {
        this.renderer.setListener(listener);
    }

    private void initRenderer() {
        // The client version has to be set before setRenderer, as GLSurfaceView requires, and
        // setRenderer also starts the GL thread.
        this.setEGLContextClientVersion(2);
        int maxWidth, maxHeight;
        maxWidth = maxHeight = ImageCropActivity.getMaxImageSize(this.getContext());
        // Same size for both sides, aspect preserved, nearest filtering for non-slot textures, and
        // no watermark.
        this.renderer = new SceneRenderer(this.getContext(), maxWidth, maxHeight, true, false, false);
        this.setRenderer(this.renderer);
    }

    /**
     * Turns true once the GL thread has drawn a frame and stays true, since frameRendered is never
     * cleared.
     */
    public boolean isReady() {
        return (this.renderer != null && this.renderer.isFrameRendered());
    }

    /**
     * Queued because the renderer creates and deletes GL textures, which only works on the thread
     * holding the current context.
     */
    public void setModeTexture(final MTPJNILib.TextureSlot slot, final int resourceId, final int filterMode) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setModeTexture(slot, resourceId, filterMode);
            }
        });
    }

    public void setText(final String topText, final String botText) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setText(topText, botText);
            }
        });
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // always measure to the fixed square image size
        int wh = ImageCropActivity.getMaxImageSize(this.getContext());
        super.onMeasure(MeasureSpec.makeMeasureSpec(wh, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(wh, MeasureSpec.EXACTLY));
    }
}
