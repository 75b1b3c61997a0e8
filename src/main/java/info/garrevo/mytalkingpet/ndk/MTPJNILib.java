/*
 * Java entry points into the native "mtpjni" library, covering rendering, face landmarks, textures
 * and lip-sync data. The static block loads the library when the class is initialized, so the
 * first use of any member triggers the load. setSlotTexture is the only Java logic: it maps a
 * TextureSlot value to the matching per-slot native setter.
 */
package info.garrevo.mytalkingpet.ndk;

public class MTPJNILib {
    static {
        // If the library cannot be found, this throws UnsatisfiedLinkError during class
        // initialization, and the class becomes unusable.
        System.loadLibrary("mtpjni");
    }

    /**
     * Overlay texture slots. Each constant has exactly one case in setSlotTexture and one native
     * setter.
     */
    public enum TextureSlot {
        Frame,
        Hat,
        Eyes,
        Moustache,
        Neck,
        Text
    }

    /**
     * Forwards the texture handle unchanged to the setter for the slot; for example, Hat goes to
     * mtpglSetHatTexture. All six constants have a case. A null slot throws NullPointerException
     * at the switch.
     */
    public static void setSlotTexture(TextureSlot slot, int texture) {
        switch(slot) {
            case Frame:
                MTPJNILib.mtpglSetFrameTexture(texture);
                break;
            case Hat:
                MTPJNILib.mtpglSetHatTexture(texture);
                break;
            case Eyes:
                MTPJNILib.mtpglSetEyesTexture(texture);
                break;
            case Moustache:
                MTPJNILib.mtpglSetMoustacheTexture(texture);
                break;
            case Neck:
                MTPJNILib.mtpglSetNeckTexture(texture);
                break;
            case Text:
                MTPJNILib.mtpglSetTextTexture(texture);
                break;
        }
    }

    public static native void mtpglRender(int width, int height, float elapsedSeconds, float voiceLevel, boolean preview);
    public static native void mtpglSetup();
    public static native void mtpglSetFilterMode(int filterMode);
    public static native void mtpglTurnHeadMovementOn();
    public static native void mtpglTurnHeadMovementOff();
    public static native void mtpglResetFace();

    public static native void mtpLipSyncReset(int sampleRate, int framesPerSecond, float pitchFactor);
    public static native void mtpLipSyncAddMoreAudio(float[] audioData);
    public static native void mtpLipSyncFinishedAddingAudio();
    public static native void mtpLipSyncGetMouthFrameData(float[] mouthFrameData);

    /**
     * Takes eleven x/y pairs, x0/y0 through x10/y10, then hasEarPoints, all passed positionally.
     * Argument order must match the native signature exactly.
     */
    public static native void mtpglSetLandmarks(float x0,  float y0,  float x1,  float y1,  float x2,  float y2,  float x3, float y3,
                                         float x4,  float y4,  float x5,  float y5,  float x6,  float y6,  float x7, float y7,
                                         float x8,  float y8,  float x9,  float y9,  float x10, float y10, int hasEarPoints);

    public static native void mtpglSetTexture(int tex);
    public static native void mtpglSetFrameTexture(int tex);
    public static native void mtpglSetHatTexture(int tex);
    public static native void mtpglSetEyesTexture(int tex);
    public static native void mtpglSetMoustacheTexture(int tex);
    public static native void mtpglSetNeckTexture(int tex);
    public static native void mtpglSetTextTexture(int tex);
    public static native void mtpglSetWatermarkTexture(int tex);
}
