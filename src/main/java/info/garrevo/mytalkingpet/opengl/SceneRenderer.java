/*
 * Drives a native renderer from a GLSurfaceView: Android code decodes the photo and resource
 * images, uploads them as GL textures and hands their ids, the face landmarks, frame timing and
 * voice level to MTPJNILib. The first onSurfaceChanged after each onSurfaceCreated does the setup
 * in order: background texture, watermark choice, the listener's onReady (where callers set slot
 * textures), mtpglSetup, then the landmarks. Only after that does onDrawFrame render. Slot and
 * text textures are tracked so that replacing one deletes the old GL texture first. Setup reads
 * imageUri and features, so both must be set before the surface is first sized.
 */
package info.garrevo.mytalkingpet.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Process;
import android.support.v4.content.res.ResourcesCompat;

import info.garrevo.mytalkingpet.features.FacePoints;
import info.garrevo.mytalkingpet.ndk.MTPJNILib;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.shared.VoiceLevel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {
    private final Context context;
    private final int viewWidth;
    private final int viewHeight;

    private long startTime = 0;
    /**
     * False from surface creation until setup finishes; onDrawFrame draws nothing while it is
     * false, and onSurfaceChanged skips setup while it is true.
     */
    private boolean surfaceReady = false;
    private int surfaceWidth;
    private int surfaceHeight;
    private Uri imageUri;
    /**
     * Atomic so a value set on the GL thread is seen by isReady on another thread.
     */
    private AtomicBoolean frameRendered = new AtomicBoolean(false);
    private FacePoints features;
    /**
     * Wall-clock ms of the previous frame; 0 means no frame yet, which makes the first elapsed
     * time 0.
     */
    private long lastFrameTime = 0;
    private TexturesReadyListener listener;
    private VoiceLevel voicePower = new VoiceLevel(0);

    /**
     * GL texture id per slot, so setModeTexture can delete the one it replaces; the map is
     * cleared, not deleted, on each new surface setup.
     */
    private HashMap<MTPJNILib.TextureSlot, Integer> modeTextures = new HashMap<MTPJNILib.TextureSlot, Integer>();
    /**
     * -1 means no text texture exists.
     */
    private int textTexture = -1;
    private final boolean preserveAspect;
    private boolean useLinearFiltering = false;
    private boolean showWatermark = false;
    /**
     * 0 means no watermark texture is loaded.
     */
    private int watermarkTexture = 0;

    public SceneRenderer(Context context, int w, int h, boolean preserveAspect, boolean useLinearFiltering, boolean showWatermark){
        this.context = context;
        this.viewWidth = w;
        this.viewHeight = h;
        this.preserveAspect = preserveAspect;
        this.useLinearFiltering = useLinearFiltering;
        this.showWatermark = showWatermark;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setFeatures(FacePoints features) {
        // The points are later divided by the same viewWidth and viewHeight in normalizeX and
        // normalizeY; features must be non-null here.
        this.features = features;
        this.features.resize(this.viewWidth, this.viewHeight);
    }

    public void setListener(TexturesReadyListener listener) {
        this.listener = listener;
    }

    public boolean isFrameRendered() {
        return this.frameRendered.get();
    }

    public void setVoicePower(float volume) {
        this.voicePower.setValue(volume);
    }

    private float getVoicePower() {
        return this.voicePower.getValue();
    }

    /**
     * Must run on the GL thread. A resource id of 0 yields texture 0, which is still passed to the
     * native side for the slot. A negative filterMode leaves the native filter mode unchanged.
     */
    public void setModeTexture(MTPJNILib.TextureSlot slot, int id, int filterMode) {
        int currentTexture = 0;
        if (this.modeTextures.containsKey(slot)) {
            currentTexture = this.modeTextures.get(slot);
        }
        // 0 means the slot had no texture.
        if (currentTexture > 0) {
            this.deleteTexture(currentTexture);
        }
        // Slot texture, so it gets nearest filtering whatever useLinearFiltering says.
        int texture = this.loadResourceTexture(id, true);
        MTPJNILib.setSlotTexture(slot, texture);
        if (filterMode >= 0) {
            MTPJNILib.mtpglSetFilterMode(filterMode);
        }
        this.modeTextures.put(slot, texture);
    }

    /**
     * Draws the upper-cased top and bottom captions onto one transparent bitmap the size of the
     * surface and uploads it as a single texture. The surface size must already be known, so this
     * needs onSurfaceChanged to have run, and it must run on the GL thread.
     */
    public void setText(String topText, String botText) {
        if (this.textTexture > 0) {
            this.deleteTexture(this.textTexture);
            this.textTexture = -1;
        }
        // Both captions null or empty: the native side gets texture 0 and no bitmap is made.
        if ((topText == null || topText.isEmpty()) && (botText == null || botText.isEmpty())) {
            // nothing to do
            MTPJNILib.mtpglSetTextTexture(0);
            return;
        }
        Bitmap b = Bitmap.createBitmap(this.surfaceWidth, this.surfaceHeight, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Typeface typeface = ResourcesCompat.getFont(this.context, R.font.impact);
        p.setTypeface(typeface);
        // 6.5% of the surface height, e.g. 65 px on a 1000 px surface, kept between each caption
        // and its edge.
        int margin = (int) (0.065f * this.surfaceHeight);
        if (topText != null && topText.length() > 0) {
            String t = topText.toUpperCase();
            TextMetrics metrics = this.measureText(t, p);
            // measureText leaves the paint at 12 px, so the fitted size is applied before drawing.
            p.setTextSize(metrics.textSize);
            // Top baseline is caption height plus margin, raised by metrics.descent; e.g. height
            // 87, descent 0 and margin 65 give y 152, and width 870 on a 1000 px surface gives x
            // 65.
            int yPos = metrics.height - metrics.descent + margin;
            int xPos = (this.surfaceWidth - metrics.width) / 2;
            DialogUtils.drawOutlinedText(c, p, t, 0.06f, xPos, yPos);
        }
        if (botText != null && botText.length() > 0) {
            String t = botText.toUpperCase();
            TextMetrics metrics = this.measureText(t, p);
            p.setTextSize(metrics.textSize);
            // Bottom baseline sits margin above the lower edge, raised by metrics.descent.
            int yPos = this.surfaceHeight - metrics.descent - margin;
            int xPos = (this.surfaceWidth - metrics.width) / 2;
            DialogUtils.drawOutlinedText(c, p, t, 0.06f, xPos, yPos);
        }

        // Uploaded as a slot texture, so it uses nearest filtering.
        this.textTexture = this.createTexture(b, true);
        MTPJNILib.mtpglSetTextTexture(this.textTexture);
    }

    /**
     * Measures at 12 px, then scales so the text spans 87% of the surface width unless that makes
     * it taller than 20% of the surface height, in which case height sets the scale. On 1000x1000
     * with bounds 100x10: multiW 8.7 gives 87 px ≤ 200, so size 104.4, width 870, height 87. With
     * bounds 20x10: 43.5 would give 435 > 200, so multi is 20, size 240, width 400, height 200.
     */
    private SceneRenderer.TextMetrics measureText(String sampleText, Paint p) {
        Rect bounds = new Rect();
        final int baseTextSize = 12;
        p.setTextSize(baseTextSize);
        p.getTextBounds(sampleText, 0, sampleText.length(), bounds);

        int w = bounds.width();
        int h = bounds.height();

        float sWidth = this.surfaceWidth * 0.87f;
        float multiW = sWidth / w;
        float multiH = this.surfaceHeight * 0.2f / h;
        float multi = multiW;
        if ((multi * h) > this.surfaceHeight * 0.2) {
            multi = multiH;
        }
        float size = p.getTextSize() * multi;
        int width = (int)(w * multi);
        int height = (int)(h * multi);
        int ascentYAdjust = 0;
        // check if this font has a lower-case descent
        p.getTextBounds(sampleText + "g", 0, sampleText.length() + 1, bounds);
        // When appending g leaves the bound height unchanged, the height of g minus the height of
        // a, scaled by multi, becomes the returned descent and lifts both baselines; otherwise it
        // stays 0.
        if (bounds.height() == h) {
            // find the ascent of the font
            p.getTextBounds("a", 0, 1, bounds);
            int ascent = bounds.height();

            // find the descent
            p.getTextBounds("g", 0, 1, bounds);
            int descent = bounds.height();
            ascentYAdjust = (int)((descent - ascent) * multi);
        }

        return new TextMetrics(size, width, height, ascentYAdjust);
    }

    /**
     * Each frame passes the surface size, seconds since the previous frame and the current voice
     * level to mtpglRender; frames 16 ms apart give 0.016.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (!this.surfaceReady) {
            return;
        }

        double elapsed = 0.0;
        if (this.lastFrameTime != 0) {
            elapsed = (System.currentTimeMillis() - this.lastFrameTime) / 1000.0;
        }
        this.lastFrameTime = System.currentTimeMillis();

        // call JNI draw function
        float voiceLevel = this.getVoicePower();
        MTPJNILib.mtpglRender(this.surfaceWidth, this.surfaceHeight, (float)elapsed, voiceLevel, false);
        this.frameRendered.set(true);
    }

    // Call back when the surface is first created or re-created
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.surfaceReady = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Raised on every call, even when setup is skipped, so the GL thread runs at urgent-audio
        // priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Setup runs once per created surface; later size changes keep the first width and height.
        if (this.surfaceReady) {
            return;
        }

        // Ids are reset without glDeleteTextures, so textures of the previous surface are not
        // freed here.
        this.modeTextures.clear();
        this.textTexture = -1;
        this.watermarkTexture = 0;
        this.surfaceWidth = width;
        this.surfaceHeight = height;

        // The background photo is a non-slot texture, so it is linear-filtered only when
        // useLinearFiltering is set; loading throws if the file can't be decoded.
        int texBg = this.loadImageTexture();
        MTPJNILib.mtpglSetTexture(texBg);

        // The watermark is only sent when a listener is set; onReady runs here on the GL thread,
        // before mtpglSetup, so it can create slot textures directly.
        if (this.listener != null) {
            if (!this.showWatermark) {
                if (this.watermarkTexture != 0) {
                    this.deleteTexture(this.watermarkTexture);
                }
                MTPJNILib.mtpglSetWatermarkTexture(0);
            } else {
                if (this.watermarkTexture == 0) {
                    this.watermarkTexture = this.loadResourceTexture(R.drawable.watermark, true);
                }
                MTPJNILib.mtpglSetWatermarkTexture(this.watermarkTexture);
            }

            this.listener.onReady(this);
        }
        MTPJNILib.mtpglSetup();

        // Eleven landmark points as x,y pairs in GL space, then 1 or 0 for whether ear points are
        // present; the ear pairs are passed either way.
        MTPJNILib.mtpglSetLandmarks(
                normalizeX(this.features.leftEyePoint.x),
                normalizeY(this.features.leftEyePoint.y),
                normalizeX(this.features.rightEyePoint.x),
                normalizeY(this.features.rightEyePoint.y),
                normalizeX(this.features.leftMouthPoint.x),
                normalizeY(this.features.leftMouthPoint.y),
                normalizeX(this.features.centreMouthPoint.x),
                normalizeY(this.features.centreMouthPoint.y),
                normalizeX(this.features.rightMouthPoint.x),
                normalizeY(this.features.rightMouthPoint.y),
                normalizeX(this.features.topHeadPoint.x),
                normalizeY(this.features.topHeadPoint.y),
                normalizeX(this.features.leftHeadPoint.x),
                normalizeY(this.features.leftHeadPoint.y),
                normalizeX(this.features.rightHeadPoint.x),
                normalizeY(this.features.rightHeadPoint.y),
                normalizeX(this.features.chinPoint.x),
                normalizeY(this.features.chinPoint.y),

                normalizeX(this.features.leftEarPoint.x),
                normalizeY(this.features.leftEarPoint.y),
                normalizeX(this.features.rightEarPoint.x),
                normalizeY(this.features.rightEarPoint.y),
                this.features.hasEarPoints ? 1 : 0
                );
        // From here on onDrawFrame renders.
        this.surfaceReady = true;
    }

    /**
     * Maps 0..viewWidth to -1..1; e.g. x 128 of 512 gives 0.25 × 2 − 1 = −0.5.
     */
    private float normalizeX(float x) {
        return ((x / this.viewWidth) * 2.0f) - 1.0f;
    }

    /**
     * Maps 0..viewHeight to 1..−1, so y growing downward in the input grows upward in the result;
     * e.g. y 128 of 512 gives 0.5.
     */
    private float normalizeY(float y) {
        return (((y / this.viewHeight) * 2.0f) - 1.0f) * -1.0f;
    }

    /**
     * Decodes the file at imageUri's path unscaled into 16-bit RGB_565 and uploads it as a
     * non-slot texture. A decode exception or a null bitmap becomes a RuntimeException, so a
     * missing image stops setup.
     */
    private int loadImageTexture() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(this.imageUri.getPath(), o);
        } catch (Exception ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        if (b == null) {
            if (this.imageUri == null) {
                throw new RuntimeException("imageUri not set");
            } else {
                throw new RuntimeException("Null bitmap returned while attempting to load \"" + this.imageUri.toString() + "\"");
            }
        } else {
            return this.createTexture(b, false);
        }
    }

    /**
     * Resource id 0 returns texture 0 without touching GL; otherwise the resource is decoded
     * without density scaling and uploaded.
     */
    private int loadResourceTexture(int resId, boolean isTextureSlot) {
        if (resId == 0) {
            return 0;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        Bitmap b = BitmapFactory.decodeResource(this.context.getResources(), resId, o);
        return this.createTexture(b, isTextureSlot);
    }

    /**
     * Generates one texture name, binds it, sets filtering and edge clamping and uploads level 0
     * from the bitmap, leaving the new texture bound to GL_TEXTURE_2D. A name of 0 means
     * generation failed.
     */
    private int createTexture(Bitmap b, boolean isTextureSlot) {
        // create image texture
        int textures[] = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] == 0) {
            throw new RuntimeException("OpenGL texture creation failed.");
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Slot textures always use nearest filtering. Linear filtering applies only to non-slot
        // textures when linear filtering is enabled.
        if (this.useLinearFiltering && !isTextureSlot) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        }

        // Clamping keeps edge pixels from sampling the opposite side, and in GLES 2.0 it also lets
        // textures whose sides are not powers of two be sampled.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
        return textures[0];
    }

    /**
     * Ignores ids of 0 and below, so the -1 and 0 markers can be passed in.
     */
    private void deleteTexture(int texture) {
        if (texture > 0) {
            int textureArray[] = new int[1];
            textureArray[0] = texture;
            GLES20.glDeleteTextures(1, textureArray, 0);
        }
    }

    /**
     * Called on the GL thread during surface setup with this renderer, a point where
     * setModeTexture can be called directly.
     */
    public interface TexturesReadyListener {
        void onReady(SceneRenderer renderer);
    }

    /**
     * descent holds the scaled baseline lift from measureText, 0 when no lift applies.
     */
    class TextMetrics {
        float textSize;
        int width;
        int height;
        int descent;

        TextMetrics(float textSize, int width, int height, int descent){
            this.textSize = textSize;
            this.width = width;
            this.height = height;
            this.descent = descent;
        }
    }

}
