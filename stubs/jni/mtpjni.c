/*
 * Stand-in for the native library mtpjni (ndk/MTPJNILib.java). The app's own renderer lives in a
 * native library that is not part of this repository: its GL calls here do nothing. The lip-sync
 * calls do their work for real: the audio handed in is cut into frames of sampleRate / fps samples
 * and each frame gets one mouth value, from 0 (closed) to 1 (open), from its loudness (RMS).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_info_garrevo_mytalkingpet_ndk_MTPJNILib_##name

static int frame_samples = 1470;
static double frame_sum = 0.0;
static int frame_count = 0;
static float *mouth = NULL;
static int mouth_len = 0, mouth_cap = 0;

static void push_mouth_value(void) {
    float rms = frame_count > 0 ? (float) sqrt(frame_sum / frame_count) : 0.0f;
    float value = rms * 4.0f;
    if (value > 1.0f) value = 1.0f;
    if (mouth_len == mouth_cap) {
        mouth_cap = mouth_cap ? mouth_cap * 2 : 256;
        mouth = realloc(mouth, sizeof(float) * mouth_cap);
    }
    mouth[mouth_len++] = value;
    frame_sum = 0.0;
    frame_count = 0;
}

JNIEXPORT void FN(mtpLipSyncReset)(JNIEnv *env, jclass cls, jint sampleRate, jint framesPerSecond, jfloat pitchFactor) {
    (void) env; (void) cls; (void) pitchFactor;
    frame_samples = framesPerSecond > 0 ? sampleRate / framesPerSecond : sampleRate;
    if (frame_samples <= 0) frame_samples = 1;
    frame_sum = 0.0;
    frame_count = 0;
    mouth_len = 0;
}

JNIEXPORT void FN(mtpLipSyncAddMoreAudio)(JNIEnv *env, jclass cls, jfloatArray audioData) {
    (void) cls;
    jsize n = (*env)->GetArrayLength(env, audioData);
    jfloat *samples = (*env)->GetFloatArrayElements(env, audioData, NULL);
    for (jsize i = 0; i < n; i++) {
        frame_sum += (double) samples[i] * samples[i];
        if (++frame_count == frame_samples) push_mouth_value();
    }
    (*env)->ReleaseFloatArrayElements(env, audioData, samples, JNI_ABORT);
}

JNIEXPORT void FN(mtpLipSyncFinishedAddingAudio)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    if (frame_count > 0) push_mouth_value();
}

JNIEXPORT void FN(mtpLipSyncGetMouthFrameData)(JNIEnv *env, jclass cls, jfloatArray mouthFrameData) {
    (void) cls;
    jsize n = (*env)->GetArrayLength(env, mouthFrameData);
    jfloat *out = (*env)->GetFloatArrayElements(env, mouthFrameData, NULL);
    for (jsize i = 0; i < n; i++) out[i] = i < mouth_len ? mouth[i] : 0.0f;
    (*env)->ReleaseFloatArrayElements(env, mouthFrameData, out, 0);
}

/* Renderer calls: no renderer here. */
JNIEXPORT void FN(mtpglRender)(JNIEnv *e, jclass c, jint width, jint height, jfloat elapsedSeconds, jfloat voiceLevel, jboolean preview) {}
JNIEXPORT void FN(mtpglSetup)(JNIEnv *e, jclass c) {}
JNIEXPORT void FN(mtpglSetFilterMode)(JNIEnv *e, jclass c, jint mode) {}
JNIEXPORT void FN(mtpglTurnHeadMovementOn)(JNIEnv *e, jclass c) {}
JNIEXPORT void FN(mtpglTurnHeadMovementOff)(JNIEnv *e, jclass c) {}
JNIEXPORT void FN(mtpglResetFace)(JNIEnv *e, jclass c) {}
JNIEXPORT void FN(mtpglSetLandmarks)(JNIEnv *e, jclass c, jfloat x0, jfloat y0, jfloat x1, jfloat y1,
        jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4, jfloat x5, jfloat y5,
        jfloat x6, jfloat y6, jfloat x7, jfloat y7, jfloat x8, jfloat y8, jfloat x9, jfloat y9,
        jfloat x10, jfloat y10, jint hasEarPoints) {}
JNIEXPORT void FN(mtpglSetTexture)(JNIEnv *e, jclass c, jint t) {}
JNIEXPORT void FN(mtpglSetFrameTexture)(JNIEnv *e, jclass c, jint t) {}
JNIEXPORT void FN(mtpglSetHatTexture)(JNIEnv *e, jclass c, jint t) {}
JNIEXPORT void FN(mtpglSetEyesTexture)(JNIEnv *e, jclass c, jint t) {}
JNIEXPORT void FN(mtpglSetMoustacheTexture)(JNIEnv *e, jclass c, jint t) {}
JNIEXPORT void FN(mtpglSetNeckTexture)(JNIEnv *e, jclass c, jint t) {}
JNIEXPORT void FN(mtpglSetTextTexture)(JNIEnv *e, jclass c, jint t) {}
JNIEXPORT void FN(mtpglSetWatermarkTexture)(JNIEnv *e, jclass c, jint t) {}
