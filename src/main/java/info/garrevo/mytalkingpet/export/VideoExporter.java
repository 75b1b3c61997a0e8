/*
 * Records an animated pet scene and its audio into an MP4 in the public Movies folder. export()
 * sets up an H.264 encoder fed through an EGL window surface and a mono AAC encoder, then lets the
 * sound engine push PCM buffers into a callback. For each buffer the callback drains both
 * encoders, draws one timestamped frame and queues the same samples as audio. drainEncoder moves
 * encoded output into the shared MediaMuxer, which starts once both tracks exist. The count of
 * samples written sets every timestamp, and at the end everything is released and a media scan is
 * broadcast.
 */
package info.garrevo.mytalkingpet.export;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import info.garrevo.mytalkingpet.audio.AudioCallback;
import info.garrevo.mytalkingpet.audio.SoundEngine;
import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.features.FacePoints;
import info.garrevo.mytalkingpet.opengl.SceneRenderer;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.shared.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoExporter {
    /**
     * Selects which encoder, which muxer track and which end-of-stream handling drainEncoder uses.
     */
    enum EncoderType {
        VIDEO,
        AUDIO
    }

    private Context context;
    private SoundEngine audioSource;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    /**
     * Shared by every drainEncoder call for both encoders; each dequeueOutputBuffer overwrites it,
     * so its contents hold only until the next dequeue.
     */
    private MediaCodec.BufferInfo bufferInfo;

    private SceneRenderer renderer;
    private EglSurface eglSurface;

    /**
     * Output frame size for the video encoder, also passed to the renderer as its viewport in
     * export.
     */
    private int width = 640;
    private int height = 640;

    private MediaMuxer muxer;
    /**
     * Muxer track indexes, -1 until the matching encoder reports its output format; export resets
     * them for each run.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Becomes true once both tracks are added and muxer.start() has run; while false, samples are
     * not written and muxer.stop() is skipped.
     */
    private boolean muxerStarted;

    /**
     * Converted to the timestamp of each frame and audio buffer, so video and audio share one
     * clock.
     */
    private long samplesWritten = 0L; // audio samples written so far
    /**
     * Audio encoder input buffers, fetched on the first callback buffer and indexed by
     * dequeueInputBuffer results.
     */
    private ByteBuffer[] inputBuffers;
    private ShortBuffer sb;

    /**
     * Last exception from either the callback or the export sequence; a later one replaces an
     * earlier one.
     */
    private Exception error = null;

    /**
     * Owns the EGL display, context and window surface wrapped around the video encoder's input
     * Surface, so GL drawing becomes encoder input frames. The constructor sets up EGL at once,
     * and release() tears it all down and also releases the Surface.
     */
    private static class EglSurface {
        private Surface outputSurface;
        private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

        public EglSurface(Surface surface) {
            if (surface == null) {
                throw new NullPointerException();
            }
            outputSurface = surface;
            initEgl();
        }

        private void initEgl() {
            // get the eglDisplay
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }
            // initialise the eglDisplay
            int[] version = new int[2];
            // eglInitialize writes the major version to version[0] and the minor version to
            // version[1].
            if(!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("unable to initialize EGL14");
            }
            // get an eglConfig instance
            int[] configAttributes  = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, EGL14.EGL_TRUE,
                    EGL14.EGL_NONE
            };
            // Asks for one RGBA8888 ES2 config flagged recordable, which an encoder input surface
            // needs; only configs[0] is used afterwards.
            int[] numConfigs = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, configs.length, numConfigs, 0);
            checkEglError("eglCreateContext RGB888+recordable ES2");
            // create an eglContext
            int[] attribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // OpenGL ES 2 context matching the ES2 bit in the config, not shared with any other
            // context.
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attribs, 0);
            checkEglError("eglCreateContext");
            // create an eglSurface
            int[] surfaceAttribs = {
                    EGL14.EGL_NONE
            };
            // Window surface over the encoder's input Surface; each swapBuffers hands the drawn
            // frame to the encoder.
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], outputSurface, surfaceAttribs, 0);
            checkEglError("eglCreateWindowSurface");
        }

        public void release() {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // Unbinds the context and surface from this thread before destroying them.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(eglDisplay);
            }
            // Also releases the encoder input Surface given to the constructor; the object can't
            // be used after this.
            outputSurface.release();
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglSurface = EGL14.EGL_NO_SURFACE;
            outputSurface = null;
        }

        public void makeCurrent() {
            // Binds the context and surface to the calling thread; GL calls made on other threads
            // don't draw here.
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            checkEglError("eglMakeCurrent");
        }

        public boolean swapBuffers() {
            // Posts the drawn frame to the encoder with the time set by the preceding
            // setPresentationTime.
            boolean result = EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            checkEglError("eglSwapBuffers");
            return result;
        }

        /**
         * Sets the timestamp, in nanoseconds, of the frame posted by the next swapBuffers; the
         * callback calls it right before swapping.
         */
        public void setPresentationTime(long nsecs) {
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
            checkEglError("eglPresentationTimeANDROID");
        }

        /**
         * Throws with the hex EGL error code if any error is pending, turning EGL failures into
         * exceptions that export records.
         */
        private void checkEglError(String msg) {
            int error;
            if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }

    /**
     * Creates the renderer at the square crop size reported by ImageCropActivity; encoders and EGL
     * are only created inside export.
     */
    public VideoExporter(Context context, SoundEngine audioSource, Uri imageUri, FacePoints features) {
        this.context = context;
        this.audioSource = audioSource;
        int size = ImageCropActivity.getCropSize(context);
        renderer = new SceneRenderer(context, size, size, false, false, false);
        renderer.setImageUri(imageUri);
        renderer.setFeatures(features);
    }

    /**
     * Stops the audio source, the same step the progress callback takes when onProgress returns
     * true.
     */
    public void cancel() {
        audioSource.stopPlayback();
    }

    public void setOnModeTexturesRequestedListener(SceneRenderer.TexturesReadyListener listener) {
        renderer.setListener(listener);
    }

    /**
     * Returns the file, or null when the audio source failed to start. onError is posted to the
     * main thread with the last error, which is null on success. A file can still be returned
     * alongside an error.
     */
    public File export(final ProgressListener callback) throws IOException {
        // Progress and error callbacks are posted to the main thread through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());

        boolean audioStopped = false;
        // Reset per export so timestamps start at zero, an earlier error is not reported again and
        // the new audio encoder's input buffers are fetched.
        samplesWritten = 0L;
        error = null;
        inputBuffers = null;

        File result = createOutputFile();
        final String path = result.getCanonicalPath();

        // Runs once per audio buffer pushed by streamPowers, so exactly one video frame is drawn
        // per audio buffer.
        AudioCallback audioCallback = new AudioCallback() {
            @Override
            public void onBuffer(final double amplitude, final short[] data, final int numSamples, final float progress) {
                try {
                    // calculate presentation time in nanoseconds since we started
                    long timestampNS = toPresentationTimeNs(samplesWritten);

                    // Draining before new input frees output buffers, so neither encoder stalls
                    // for lack of room, and it lets the muxer start as soon as both formats are
                    // known.
                    drainEncoder(EncoderType.AUDIO, false);
                    drainEncoder(EncoderType.VIDEO, false);

                    renderer.setVoicePower((float) amplitude);
                    // Draws into the EGL surface made current in export, using the amplitude set
                    // above as the voice power for this frame.
                    renderer.onDrawFrame(null);
                    eglSurface.setPresentationTime(timestampNS);
                    eglSurface.swapBuffers();

                    // append audio data
                    if (inputBuffers == null) {
                        inputBuffers = audioEncoder.getInputBuffers();
                    }
                    // A timeout of -1 blocks until an input buffer is free.
                    int inputBufferIndex = audioEncoder.dequeueInputBuffer(-1);
                    sb = inputBuffers[inputBufferIndex].asShortBuffer();
                    sb.clear();
                    // numSamples must fit the buffer; otherwise sb.put throws
                    // BufferOverflowException, which lands in the catch below.
                    sb.put(data, 0, numSamples);
                    // Size is in bytes, two per 16-bit sample, and the timestamp is converted from
                    // nanoseconds to the microseconds MediaCodec expects.
                    audioEncoder.queueInputBuffer(inputBufferIndex, 0, numSamples * 2, timestampNS / 1000, 0);

                    // update progress on UI thread
                    if (progress >= 0.05) {
                        // Progress below 0.05 posts nothing, so onProgress never sees those early
                        // values.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback.onProgress(progress)) {
                                    // callback returned true; stop the audio source
                                    audioSource.stopPlayback();
                                }
                            }
                        });
                    }

                    // Advanced only after the buffer is queued; if anything above throws, the
                    // count and every later timestamp stay where they were.
                    samplesWritten += numSamples;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Errors here do not stop the export; the last one is passed to onError.
                    error = ex;
                }
            }
        };

        try {
            // setupEncoders creates eglSurface, so makeCurrent has to come after it.
            setupEncoders();
            // Muxer and track state are reset for each export so tracks from an earlier run are
            // not reused.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxerStarted = false;
            videoTrack = -1;
            audioTrack = -1;

            eglSurface.makeCurrent();
            // The viewport uses the encoder frame size, 640x640.
            renderer.onSurfaceChanged(null, width, height);

            // The callback fires once per buffer while this runs; a false return means the source
            // failed to start, and the file is then deleted and null returned.
            if (!audioSource.streamPowers(audioCallback)) {
                // the output file is deleted below
                audioStopped = true;
            }
            // Send final (empty) audio frame with EOS flag set.
            int inputBufferIndex = audioEncoder.dequeueInputBuffer(-1);
            // Audio has no input surface, so its end of stream travels in this zero-length buffer,
            // timestamped just after the last real sample.
            if (inputBufferIndex >= 0) {
                short[] data = new short[0];
                sb = inputBuffers[inputBufferIndex].asShortBuffer();
                sb.clear();
                sb.put(data, 0, 0);
                long presentationTimeNs = toPresentationTimeNs(samplesWritten);
                audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeNs / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }

            // With endOfStream true, each drain loops until its encoder emits the END_OF_STREAM
            // buffer or the five-second limit throws.
            drainEncoder(EncoderType.VIDEO, true);
            drainEncoder(EncoderType.AUDIO, true);

            // The muxer stays unstarted if either encoder never reported an output format, in
            // which case nothing was written.
            if (!muxerStarted) {
                throw new RuntimeException("Muxer never started.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure is logged and stored as error; the file may be left partial and is still
            // returned if it exists.
            DialogUtils.logError(context, "video",
                    "MediaCodec/Muxer video record failed: " + ex.getMessage(), ex);
            error = ex;
        } finally {
            try {
                // Runs after success and failure alike; an exception while releasing is only
                // printed and does not replace error.
                releaseEncoders();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });

        if (audioStopped) {
            result.delete();
        }
        // A file left by a partly failed export is still scanned and returned; only a missing file
        // yields null.
        if (result.exists()) {
            scanFile(result);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * The video encoder is configured before createInputSurface and started after it, the order
     * MediaCodec requires for surface input; bufferInfo is recreated for each export.
     */
    private void setupEncoders() throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();

        // set up video encoder
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface colour format means frames come from the input Surface drawn through EGL, not
        // from byte buffers.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 500000); // 500 kbps
        // Example: a 44100 Hz source gives 30. This value is only a hint to the encoder; the real
        // frame times come from the sample-based timestamps.
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, audioSource.getSampleRate() / 1470);
        // Requests a key frame every 10 seconds.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        eglSurface = new EglSurface(videoEncoder.createInputSurface());
        videoEncoder.start();

        // set up audio encoder
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSource.getSampleRate(), 1);
        int BIT_RATE = 192000;
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Audio is mono 16-bit, so 16384 bytes holds 8192 samples.
        final int MAX_INPUT_BUFFER_SIZE = 16384;
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_BUFFER_SIZE);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSource.getSampleRate());
        audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();
    }

    /**
     * Releases the encoders first, then the EGL surface, then the muxer, setting each field to
     * null so a repeated call skips it.
     */
    private void releaseEncoders() {
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (muxer != null) {
            // A muxer that never started can't be stopped.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Moves all available output of one encoder into the muxer. With endOfStream false it returns
     * at the first INFO_TRY_AGAIN_LATER. With true it signals end of input for video and keeps
     * waiting until an output buffer carries END_OF_STREAM. It throws five seconds after entry, on
     * a second format change, on an unknown negative status, or on an end of stream that was not
     * requested.
     */
    private void drainEncoder(EncoderType encoderType, final boolean endOfStream) {
        MediaCodec encoder = (encoderType == EncoderType.VIDEO)? videoEncoder : audioEncoder;
        if (endOfStream) {
            // end of input is signalled here only for the surface-fed video encoder
            if (encoderType == EncoderType.VIDEO) {
                encoder.signalEndOfInputStream();
            }
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        // Each dequeue waits up to 10 ms for output.
        final int TIMEOUT_USEC = 10000;
        long startTime = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - startTime > 5000) {
                throw new RuntimeException("drainEncoder taking too long time, terminating.");
            }
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if ((encoderType == EncoderType.VIDEO && videoTrack >= 0) ||
                        (encoderType == EncoderType.AUDIO && audioTrack >= 0)) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                if (encoderType == EncoderType.VIDEO) {
                    // The track index is assigned here; the muxer starts only once the other
                    // encoder has reported its format too.
                    videoTrack = muxer.addTrack(newFormat);
                } else {
                    audioTrack = muxer.addTrack(newFormat);
                }
                if (videoTrack >= 0 && audioTrack >= 0 && !muxerStarted) {
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (encoderStatus < 0) {
                throw new RuntimeException(
                        "Unexpected result from encoder.dequeueOutputBuffer: " +
                                encoderStatus);
            } else {
                // A non-negative status is an index into the output buffer array.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // Data that arrives before both tracks exist is dropped with a warning and
                    // never written.
                    if (!muxerStarted) {
                        Log.w("MyTalkingPet", "Failed to drain encoder; muxer hasn't started.");
                    } else {

                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        int trackIndex = (encoderType == EncoderType.VIDEO)? videoTrack : audioTrack;
                        // bufferInfo supplies the timestamp and flags stored with the sample.
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    }
                }

                // Returns the buffer to the encoder; false because encoder output is never
                // rendered.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        // truncated stream
                        throw new RuntimeException("reached end of stream unexpectedly");
                    }
                    // done!
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Divides the sample index by the sample rate in float; for example 44100 samples at 44100 Hz
     * gives 1,000,000,000 ns, and 22050 gives 500,000,000.
     */
    private long toPresentationTimeNs(long sample) {
        float time = (float) sample / audioSource.getSampleRate();
        return (long) (time * 1000000000.0f);
    }

    /**
     * The name is MP4_ plus local date and time as yyyyMMdd_HHmmss, and createTempFile adds a
     * unique part before .mp4, so two exports in the same second don't collide. The Movies
     * directory is created if missing.
     */
    private File createOutputFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileNamePrefix = "MP4_" + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        storageDir.mkdirs();
        File result = File.createTempFile(
                fileNamePrefix, /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );
        // Stores the canonical path in the static ExportPathHolder.path as a side effect.
        ExportPathHolder.path = (result != null)? result.getCanonicalPath() : null;
        return result;
    }

    /**
     * Broadcasts a media scanner request for the file URI so the new video gets indexed; a null
     * file sends nothing.
     */
    private void scanFile(File file) {
        if (file != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            mediaScanIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mediaScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.sendBroadcast(mediaScanIntent);
        }
    }
}
