/*
 * Java binding of the Rubber Band time-stretcher (no registry serves one). It keeps the calls that
 * SoundEngine makes and hands each on through JNI (stubs/jni/rubberbandjni.c, library rubberbandjni)
 * to the library itself, Debian's librubberband, so the pitch shifts with the duration kept. The
 * native state is deleted once, when the stretch is done (available() says -1) or this stretcher is
 * no longer reachable.
 */
package com.breakfastquay.rubberband;

import java.lang.ref.Cleaner;

public class RubberBandStretcher {
    static {
        System.loadLibrary("rubberbandjni");
    }

    private static final Cleaner CLEANER = Cleaner.create();

    /** The native state; holds no reference to the stretcher, so the Cleaner can see it unreachable. */
    private static final class State implements Runnable {
        volatile long handle;

        State(long handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            long old = handle;
            handle = 0;
            nativeDelete(old);
        }
    }

    private final State state;
    private final Cleaner.Cleanable cleanable;

    public RubberBandStretcher(int sampleRate, int channels, int options, double timeRatio, double pitchScale) {
        state = new State(nativeNew(sampleRate, channels, options, timeRatio, pitchScale));
        cleanable = CLEANER.register(this, state);
    }

    public void setMaxProcessSize(int samples) {
        nativeSetMaxProcessSize(state.handle, samples);
    }

    public void process(float[][] input, int offset, int n, boolean isFinal) {
        nativeProcess(state.handle, input, offset, n, isFinal);
    }

    /** The samples ready to retrieve; -1 once the final block is processed and all of it retrieved. */
    public int available() {
        if (state.handle == 0) return -1;
        int available = nativeAvailable(state.handle);
        // Frees the native state as soon as the stretch is done, whereas the library's Java
        // binding keeps it until dispose() is called.
        if (available < 0) cleanable.clean();
        return available;
    }

    public int retrieve(float[][] output) {
        return nativeRetrieve(state.handle, output, output[0].length);
    }

    private static native long nativeNew(int sampleRate, int channels, int options, double timeRatio, double pitchScale);

    private static native void nativeDelete(long handle);

    // Instance methods, so the stretcher stays reachable (and its state alive) during each call.
    private native void nativeSetMaxProcessSize(long handle, int samples);

    private native void nativeProcess(long handle, float[][] input, int offset, int n, boolean isFinal);

    private native int nativeAvailable(long handle);

    private native int nativeRetrieve(long handle, float[][] output, int n);
}
