/*
 * JNI side of com.breakfastquay.rubberband.RubberBandStretcher: hands each call on to the Rubber Band
 * library itself (Debian's librubberband, through its C API). Built by build/prepare.sh as
 * librubberbandjni.so against -lrubberband.
 */
#include <jni.h>
#include <stdint.h>
#include <rubberband/rubberband-c.h>

#define FN(name) JNICALL Java_com_breakfastquay_rubberband_RubberBandStretcher_##name
#define STATE(handle) ((RubberBandState) (intptr_t) (handle))

JNIEXPORT jlong FN(nativeNew)(JNIEnv *env, jclass cls, jint sampleRate, jint channels, jint options,
                              jdouble timeRatio, jdouble pitchScale) {
    (void) env; (void) cls;
    return (jlong) (intptr_t) rubberband_new(sampleRate, channels, options, timeRatio, pitchScale);
}

JNIEXPORT void FN(nativeDelete)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    rubberband_delete(STATE(handle));
}

JNIEXPORT void FN(nativeSetMaxProcessSize)(JNIEnv *env, jobject self, jlong handle, jint samples) {
    (void) env; (void) self;
    rubberband_set_max_process_size(STATE(handle), samples);
}

JNIEXPORT jint FN(nativeAvailable)(JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self;
    return rubberband_available(STATE(handle));
}

/* Pins each channel's array, calls the library with pointers at offset, and releases them: copied
 * back when the library wrote into them (retrieve), dropped when it only read them (process). */
static jint with_channels(JNIEnv *env, jlong handle, jobjectArray buffers, jint offset, jint n, jboolean isFinal,
                          int retrieving) {
    jsize channels = (*env)->GetArrayLength(env, buffers);
    jfloatArray arrays[channels];
    jfloat *elements[channels];
    float *pointers[channels];
    jint done = 0;
    for (jsize c = 0; c < channels; c++) {
        arrays[c] = (jfloatArray) (*env)->GetObjectArrayElement(env, buffers, c);
        elements[c] = (*env)->GetFloatArrayElements(env, arrays[c], NULL);
        pointers[c] = elements[c] + offset;
    }
    if (retrieving) {
        done = (jint) rubberband_retrieve(STATE(handle), pointers, n);
    } else {
        rubberband_process(STATE(handle), (const float *const *) pointers, n, isFinal);
    }
    for (jsize c = 0; c < channels; c++) {
        (*env)->ReleaseFloatArrayElements(env, arrays[c], elements[c], retrieving ? 0 : JNI_ABORT);
        (*env)->DeleteLocalRef(env, arrays[c]);
    }
    return done;
}

JNIEXPORT void FN(nativeProcess)(JNIEnv *env, jobject self, jlong handle, jobjectArray input, jint offset, jint n,
                                 jboolean isFinal) {
    (void) self;
    with_channels(env, handle, input, offset, n, isFinal, 0);
}

JNIEXPORT jint FN(nativeRetrieve)(JNIEnv *env, jobject self, jlong handle, jobjectArray output, jint n) {
    (void) self;
    return with_channels(env, handle, output, 0, n, JNI_FALSE, 1);
}
