/*
 * Records mono 16-bit audio at 44100 Hz into app-private files, pitch-shifts the recording with
 * RubberBand, and plays the result back while reporting one mouth value per video frame at 30 fps.
 * Each long step loops while a boolean flag holds. Playback and recording run on threads started
 * by their start methods; a shift can run that way or be called directly. The matching stop method
 * ends a loop early by clearing its flag. Audio moves from the raw recording, to a trimmed copy
 * with fades, to the shifted file, and the mouth values computed by native lip-sync code during a
 * shift are saved beside it. The peak sample and the last completed pitch persist in shared
 * preferences.
 */
package info.garrevo.mytalkingpet.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import com.breakfastquay.rubberband.RubberBandStretcher;
import com.facebook.appevents.AppEventsLogger;

import info.garrevo.mytalkingpet.lipsync.LipSyncPlayer;
import info.garrevo.mytalkingpet.lipsync.PositionListener;
import info.garrevo.mytalkingpet.main.ResultListener;
import info.garrevo.mytalkingpet.main.ValueProvider;
import info.garrevo.mytalkingpet.ndk.MTPJNILib;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.BuildFlags;
import info.garrevo.mytalkingpet.shared.DialogUtils;
import info.garrevo.mytalkingpet.shared.LogUtils;
import info.garrevo.mytalkingpet.shared.ProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class SoundEngine {

    /**
     * One value per 1470-sample frame of the shifted audio, filled by the native lip-sync code
     * during a shift, saved to the powers file and loaded lazily before playback; null means not
     * computed or not loaded.
     */
    private float[] powers;
    /**
     * Polled by the recording loop and cleared by stopRecording; runPitchShift waits while it is
     * true.
     */
    private boolean recording = false;
    /**
     * Set by runPlayback and streamPowers and polled by their loops, so stopPlayback ends either
     * one early.
     */
    private boolean playing = false;
    /**
     * True only while runPitchShift produces output; cleared by stopShifting or by a progress
     * listener returning true.
     */
    private boolean shifting = false;
    private ValueProvider mode;
    /**
     * Largest absolute sample of the last recording, used to raise the gain of quiet recordings
     * during a shift; 0 leaves the gain unboosted.
     */
    private short maxAbsolute = 0;
    /**
     * Set when the shift or the saving of its mouth data fails, and turned into the exception
     * passed to onError.
     */
    private String errorMessage;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pitch of the last completed shift or finished playback; 0 marks the shifted file as stale.
     */
    private float lastPitch = 0f;

    private Context context = null;

    public SoundEngine(Context context) {
        this.context = context;
        // Restores the saved peak and pitch, so a shifted file from an earlier session still
        // counts.
        loadSettings();
    }

    public boolean isShifting() {
        return shifting;
    }

    private void saveSettings() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // Stored widened to an int; loadSettings casts it back to a short.
        e.putInt("key_max_absolute_short", maxAbsolute);
        e.putFloat("key_last_pitch", lastPitch);
        // apply writes in the background; the fields already hold the values in memory.
        e.apply();
    }

    private void loadSettings() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        maxAbsolute = (short)prefs.getInt("key_max_absolute_short", 0);
        lastPitch = prefs.getFloat("key_last_pitch", 0f);
    }

    public void stopPlayback() {
        playing = false;
    }

    public void stopRecording() {
        recording = false;
    }

    public void stopShifting() {
        shifting = false;
    }

    public boolean hasShiftedFile() {
        // A new recording resets lastPitch to 0, so an older shifted file left on disk no longer
        // counts.
        return shiftedFile().exists() && lastPitch > 0f;
    }

    public void deleteShiftedFile() {
        File shifted = shiftedFile();
        if (shifted.exists()) {
            shifted.delete();
        }
    }

    /**
     * Brings the engine back to its state on a fresh install: its files, the powers and the saved
     * peak and pitch are dropped.
     */
    public void release() {
        // Deleting a file that does not exist just returns false, so missing files are not an
        // error here.
        File[] files = {rawRecordingFile(), recordingFile(), shiftedFile(), powersFile()};
        for (File file : files) {
            file.delete();
        }
        powers = null;
        maxAbsolute = 0;
        lastPitch = 0f;
        // Persists the zeroed peak and pitch so the reset survives a restart.
        saveSettings();
    }

    private File shiftedFile() {
        return fileNamed("pitchshifted_file.wav");
    }

    private File rawRecordingFile() {
        return fileNamed("raw_recording_file.wav");
    }

    private File recordingFile() {
        // Holds the trimmed recording as headerless big-endian 16-bit samples, the format every
        // reader here uses.
        return fileNamed("recording_file.wav");
    }

    private File powersFile() {
        // Holds the floats written by savePowers, four big-endian bytes each.
        return fileNamed("powers_file.wav");
    }

    private File fileNamed(String name) {
        File filesDir = context.getFilesDir();
        return new File(filesDir, name);
    }

    public int getSampleRate() {
        // Matches the 44100 Hz literal used in every record, shift and playback call here.
        return 44100;
    }

    public int getFrameRate() {
        // Matches the 30 fps used for lip sync; 44100 / 30 gives the 1470 samples per frame behind
        // the powers array.
        return 30;
    }

    public void startPlayback(final float pitch, final AudioListener listener) {

        // Returns at once; the end-of-playback callbacks are posted to the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runPlayback(pitch, listener);
            }
        });
        t.start();
    }

    /**
     * Streams the shifted file into an AudioTrack while LipSyncPlayer turns track positions into
     * frame indexes for the listener. When it ends, stopped or not, onProgress(1f, 0.0) follows
     * after 100 ms. Unless stopped, onMessage follows after 250 ms with the error text, or with
     * null on success.
     */
    private void runPlayback(float pitch, final AudioListener listener) {
        playing = true;

        AudioTrack track = null;
        DataInputStream dis = null;

        String err = null;
        int samplesRead = 0;
        int totalSamples = 0;

        try {

            // If loading fails, powers stays null and its first use below throws into the catch.
            if (powers == null) {
                loadPowers();
            }

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            File shifted = shiftedFile();
            FileInputStream fis = new FileInputStream(shifted);
            BufferedInputStream bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            final int minSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2, AudioTrack.MODE_STREAM);
            // Samples are read one short at a time from the big-endian file and written whenever
            // this buffer of twice the minimum size fills.
            short[] buf = new short[minSize * 2];

            // A pitch applied at playback time takes effect only where the flag allows it;
            // otherwise the file plays as stored.
            if (pitch != 1.0f && BuildFlags.hasMarshmallow) {
                track.setPlaybackParams(track.getPlaybackParams().setPitch(pitch));
            }

            track.play();
            int currentI = 0;
            // Length in bytes halved: an 88200-byte file holds 44100 samples, one second.
            totalSamples = (int)shifted.length() / 2;

            LipSyncPlayer lsp = new LipSyncPlayer(track, powers.length, 44100, 30, new PositionListener() {
                @Override
                public void onPosition(int frame) {
                    if (playing) {
                        // Clamps to the last entry: with 300 powers, frame 500 becomes 299 and
                        // reports progress 1.0.
                        int clampedFrame = Math.max(0, Math.min(powers.length - 1, frame));
                        listener.onProgress((float) clampedFrame / (powers.length - 1), powers[clampedFrame]);
                    } else {
                        // After a stop, each position reports the end with a zero mouth value.
                        listener.onProgress(1f, 0.0);
                    }
                }
            });

            while (samplesRead < totalSamples && playing) {

                buf[currentI] = dis.readShort();
                samplesRead++;
                currentI++;

                if (currentI == minSize * 2) {
                    track.write(buf, 0, currentI);
                    currentI = 0;
                }
            }

            // Plays the partial block left after the loop.
            if (currentI > 0) {
                track.write(buf, 0, currentI);
            }

            // Records the pitch so hasShiftedFile and later sessions treat the file as current.
            if (pitch > 0f) {
                lastPitch = pitch;
                saveSettings();
            }

            lsp.finish();

        } catch (Exception e) {
            e.printStackTrace();
            // Failures near the end are ignored: with 10000 samples, a failure after 8000 reads
            // gives no message. totalSamples 0 covers failures before the file length was read.
            if (totalSamples == 0 || samplesRead < totalSamples * 0.8) {
                err = "Sorry, but playback failed.\n\nDetails: " + e.getMessage();
                DialogUtils.logError(context, "sound", "sound play failed (reported): " + e.getMessage(), e);
            }
        } finally {
            try {
                // The catch also covers a stream or track that was never created.
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                track.stop();
                track.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Prepares a looper on this worker thread; the callbacks below still run on the main
        // thread through handler.
        Looper.prepare();

        final String reason = err;
        // Still true only if stopPlayback was not called; a null reason reports success.
        if (playing) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(reason);
                }
            }, 250);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(1f, 0.0);
            }
        }, 100);

        playing = false;
    }

    /**
     * Reads the shifted file synchronously on the caller's thread and hands each 1470-sample
     * frame, its mouth value and the fraction done to the callback, with no AudioTrack involved.
     * Returns the flag's final value, so false means it was cleared during the run, as
     * stopPlayback does; a caught error still returns true.
     */
    public boolean streamPowers(AudioCallback callback) {
        playing = true;

        DataInputStream dis = null;
        //One frame of audio at 30 fps
        short[] buf = new short[1470];

        int samplesRead = 0;
        int totalSamples = 0;

        try {

            if (powers == null) {
                loadPowers();
            }

            File shifted = shiftedFile();
            FileInputStream fis = new FileInputStream(shifted);
            BufferedInputStream bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            int currentI = 0;
            // Length in bytes halved gives the sample count.
            totalSamples = (int)shifted.length() / 2;

            while (samplesRead < totalSamples && playing) {

                buf[currentI] = dis.readShort();
                samplesRead++;
                currentI++;

                if (currentI == buf.length) {
                    // The index is that of the whole frame just read. It is clamped so a file
                    // longer than powers reuses the last entry instead of indexing past the end.
                    int powerI = samplesRead / buf.length - 1;
                    if (powerI >= powers.length) {
                        powerI = powers.length - 1;
                    }

                    // Progress is a fraction of the file: after 2940 of 29400 samples it is 0.1,
                    // with powerI 1.
                    callback.onBuffer(powers[powerI], buf, currentI, (float) samplesRead / totalSamples);

                    currentI = 0;
                }
            }

            // A partial last frame is sent with the next index: 3000 samples leave 60, sent with
            // powers[2] only if powers has at least three entries, else dropped.
            if (currentI > 0 && samplesRead / buf.length < powers.length) {
                callback.onBuffer(powers[samplesRead / buf.length], buf, currentI, (float) samplesRead / totalSamples);
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            // As in runPlayback, failures past 80% of the file are silent.
            if (samplesRead < totalSamples * 0.8) {
                DialogUtils.showMessage(context, "Couldn't play: " + e.getMessage());
                int powerI = samplesRead / buf.length;
                DialogUtils.logError(context, "sound", "sound play silently index oob: " + powerI + "" + powers.length, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (samplesRead < totalSamples * 0.8) {
                DialogUtils.showMessage(context, "Couldn't play: " + e.getMessage());
                DialogUtils.logError(context, "sound", "sound play silently failed: " + e.getMessage(), e);
            }
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean success = playing;
        playing = false;
        return success;
    }

    public void startRecording(final ResultListener listener) {
        // Set before the thread starts, so a runPitchShift called right after already waits for
        // this recording.
        recording = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runRecording(listener);
            }
        });
        t.start();
    }

    private void runRecording(final ResultListener listener) {
        DataOutputStream dos = null;
        AudioRecord recorder = null;
        NoiseSuppressor suppressor = null;

        // Dropping the old mouth data makes the next shift compute it for the new audio.
        powers = null;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {

            File recFile = recordingFile();
            // Removing the trimmed copy makes the next runPitchShift rebuild it from this raw
            // recording.
            if (recFile.exists()) {
                recFile.delete();
            }

            recFile = rawRecordingFile();
            if (recFile.exists()) {
                recFile.delete();
            }
            recFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(recFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);

            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            short[] buf = new short[bufferSize];
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Kept so finally can release it; a null suppressor is skipped there.
            suppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
            recorder.startRecording();
            int samplesRecorded = 0;

            // The peak is measured anew for each recording.
            maxAbsolute = 0;

            boolean fired = false;

            // Ends on stopRecording or once the recorder leaves the initialized state.
            while (recording && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                // A negative error code from read makes the inner loop write nothing for this
                // pass.
                int more = recorder.read(buf, 0, bufferSize);
                for (int i = 0; i < more; i++) {
                    dos.writeShort(buf[i]);
                    short abs = (short)Math.abs(buf[i]);
                    if (abs > maxAbsolute) {
                        maxAbsolute = abs;
                    }
                    samplesRecorded++;
                }

                //Three minutes of audio recorded
                if (!fired && samplesRecorded > 180L * 44100) {

                    AppEventsLogger logger = AppEventsLogger.newLogger(context);
                    logger.logEvent("record_time_up");

                    listener.onLimitReached();
                    fired = true;
                }
            }

            dos.flush();
            dos.close();

        } catch (IOException e) {
            e.printStackTrace();

            boolean out_of_space = false;
            // A full device gets the localized message and is not logged as an error.
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                out_of_space = true;
            }

            if (out_of_space) {
                listener.onFailure(context.getString(R.string.device_full));
            } else {
                DialogUtils.logError(context, "sound", "ioe file/mes: " + recordingFile() + "/" + e.getMessage(), e);
                listener.onFailure("Recording failed: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure("Recording failed: " + e.getMessage());
            DialogUtils.logError(context, "sound", "sound record failed: " + e.getMessage() + "(44100)", e);
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Stopping only a recorder that is recording avoids an exception from one that
                // never started.
                if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ) {
                    recorder.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.logError(context, "sound", "sound record stop failed: " + e.getMessage() + "(44100)", e);
            }

            try {
                if (suppressor != null) {
                    suppressor.release();
                }
                if (recorder != null) {
                    recorder.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.logError(context, "sound", "sound record release failed: " + e.getMessage() + "(44100)", e);
            }
        }

        LogUtils.log("MyTalkingPet", "Done recording.");
        // Marks any old shifted file as stale for hasShiftedFile; it is persisted only when
        // saveSettings next runs.
        lastPitch = 0f;
    }

    /**
     * Reads and discards the first 2500 bytes one at a time; a shorter stream ends with an
     * EOFException.
     */
    private void skipLeadIn(DataInputStream dis) throws IOException {
        float skippedBytes = 0;
        while (skippedBytes < 2500.0) {
            dis.readByte();
            skippedBytes++;
        }
    }

    public void startPitchShift(final float pitch, final ProgressListener listener) {
        // Returns at once; progress and the final onError are posted to the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runPitchShift(pitch, listener);
            }
        });
        t.start();
    }

    /**
     * Builds the trimmed recording if needed, pitch-shifts it into the shifted file in 2048-sample
     * blocks and, when no mouth data is held, computes it from the same input. Runs on the calling
     * thread and returns true when the shift was stopped before finishing. With a listener,
     * onError is posted with null on success, or with an exception carrying errorMessage.
     */
    public boolean runPitchShift(float pitch, final ProgressListener listener) {
        DataInputStream dis = null;
        DataInputStream masterDis = null;
        DataOutputStream dos = null;
        errorMessage = null;

        int masterId = -1;
        // Values of 0 or less mean no master resource is opened below.
        if (mode != null) {
            masterId = mode.getValue();
        }

        //Wait for recording to be done, so we can at least shift the whole thing.
        while (recording) {
            try {
                // Polls every 50 ms; an interrupt is printed and the wait goes on.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Exception err = null;
        int totalSamples = 0;

        try {

            //Copy the raw recording into the recording file, trimming it if it is long enough
            if (!recordingFile().exists()) {

                // Runs only for the first shift after a recording; later shifts reuse the trimmed
                // file, since the raw one is deleted below.
                File rawRecordingFile = rawRecordingFile();
                FileInputStream fis = new FileInputStream(rawRecordingFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                dis = new DataInputStream(bis);

                File recordingFile = recordingFile();
                recordingFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(recordingFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                dos = new DataOutputStream(bos);

                int rawSamples = (int) rawRecordingFile.length() / 2;

                // 23814 is 22050 plus two fades of 882.
                if (23814 <= rawSamples) {
                    //Skip the first 22050 bytes
                    dis.skipBytes(22050);
                    int fadeSamples = 882;

                    for (int i = 0; i < fadeSamples; i++) {
                        // Fade-in scales by i / 882: sample 441 is halved, sample 0 is silenced.
                        dos.writeShort((short) (dis.readShort() * ((float) i / fadeSamples)));
                    }
                    for (int i = 0; i < rawSamples - 22050 - fadeSamples * 2; i++) {
                        dos.writeShort(dis.readShort());
                    }
                    for (int i = 0; i < fadeSamples; i++) {
                        // Mirrors the fade-in, scaling the last 882 samples down from full to near
                        // silence.
                        dos.writeShort((short) (dis.readShort() * (1f - (float) i / fadeSamples)));
                    }
                } else {
                    for (int i = 0; i < rawSamples; i++) {
                        dos.writeShort(dis.readShort());
                    }
                }
                dos.flush();
                dos.close();
                dis.close();
                rawRecordingFile.delete();
            }

            // A stopShifting call made before this point is overwritten.
            shifting = true;

            RubberBandStretcher stretcher = createStretcher(44100, pitch);

            File sourceFile = recordingFile();
            FileInputStream fis = new FileInputStream(sourceFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            if (masterId > 0) {
                InputStream masterStream = context.getResources().openRawResource(masterId);
                BufferedInputStream mbis = new BufferedInputStream(masterStream);
                masterDis = new DataInputStream(mbis);

                skipLeadIn(masterDis);
            }


            File shiftedFile = shiftedFile();
            if (shiftedFile.exists()) {
                shiftedFile.delete();
            }
            shiftedFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(shiftedFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);

            // outs[0] and inbuf are the same array: input is gathered into it and processed, then
            // retrieve overwrites it with output, which the write loop reads back.
            float[][] outs = new float[1][PROCESS_SAMPLES];
            float[] inbuf = outs[0];
            totalSamples = (int) sourceFile.length() / 2;

            boolean doLipSync = false;
            if (powers == null) {
                doLipSync = true;
                // One entry per 1470-sample frame plus one for a partial frame: 100000 samples
                // give 68 + 1 = 69 entries.
                powers = new float[totalSamples / 1470 + 1];

                MTPJNILib.mtpLipSyncReset(44100, 30, 180f);
            }

            long startTime = System.currentTimeMillis();

            float gain = 43968.36f;
            // With a peak of 8192, 32768 / 8192 = 4 is capped at 2.818; with a peak of 20000 the
            // factor is 1.6384.
            if (maxAbsolute > 0) {
                gain *= Math.min(2.818f, 32768.0f / maxAbsolute);
            }

            int samplesRead = 0;
            int currentI = 0;
            long lastFeedback = 0;

            while (samplesRead < totalSamples && shifting) {

                short inshort = dis.readShort();
                samplesRead++;

                inbuf[currentI++] = inshort * 2.1606445e-05f;

                // A block is processed when 2048 samples are gathered or at the end, where the
                // last flag makes the stretcher flush its remaining output.
                if (currentI % PROCESS_SAMPLES == 0 || samplesRead >= totalSamples) {

                    if (doLipSync) {
                        // Fed before retrieve, which overwrites this buffer.
                        MTPJNILib.mtpLipSyncAddMoreAudio(inbuf);
                    }
                    stretcher.process(outs, 0, currentI, samplesRead >= totalSamples);

                    int targetSize = stretcher.available();

                    // Drains all output available so far before gathering the next block.
                    while (targetSize > 0) {
                        int gotSamples = stretcher.retrieve(outs);
                        for (int i = 0; i < gotSamples; ++i) {
                            // Clamped to the 16-bit range so loud samples saturate instead of
                            // wrapping.
                            short newSample = (short) Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE, inbuf[i] * gain));
                            dos.writeShort(newSample);
                        }

                        targetSize = stretcher.available();
                    }

                    currentI = 0;
                }

                // Checked every 128 samples and posted at most once per 10 ms; a listener
                // returning true cancels the shift through the flag.
                if (listener != null && samplesRead % 128 == 0) {
                    long now = System.currentTimeMillis();
                    if (now - lastFeedback > 10) {
                        final float progress = (float) samplesRead / totalSamples;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener.onProgress(progress)) {
                                    shifting = false;
                                }
                            }
                        });
                        lastFeedback = now;
                    }
                }
            }

            dos.flush();

            // Mouth data is finished only for a completed shift; a stopped one is discarded below.
            if (doLipSync && shifting) {
                MTPJNILib.mtpLipSyncFinishedAddingAudio();
                MTPJNILib.mtpLipSyncGetMouthFrameData(powers);
            }

            // Only a positive pitch of a shift that ran to its end is remembered as the last pitch.
            // A stopped shift leaves a partial file and partial mouth data: neither counts.
            if (!shifting) {
                lastPitch = 0f;
                powers = null;
            } else if (pitch > 0f) {
                lastPitch = pitch;
            }

            // Only complete mouth data is saved, while saveSettings runs either way, persisting a
            // zeroed pitch after a stop.
            if (shifting) {
                savePowers();
            }
            saveSettings();

            long totalTime = System.currentTimeMillis() - startTime;
            float totalAudioSeconds = totalSamples / 44100.0f;
            if (totalAudioSeconds <= 0.01f) {
                totalAudioSeconds = 0.01f;
            }
            // Seconds of work per second of audio: 2 seconds of audio taking 25 seconds gives
            // 12.5, which is logged.
            float slowFactor = totalTime / 1000.0f / totalAudioSeconds;

            if (totalAudioSeconds > 1.0f && slowFactor > 10f) {
                DialogUtils.logError(context, "pitchshift_slow", "slow-factor:" + slowFactor + "/" + (totalTime / 1000.0f) + "/" + totalAudioSeconds, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "Sorry, but pitch shift failed.\n\nDetails: " + e.getMessage();
            String modePart = "(no mode)";
            if (mode != null) {
                modePart = mode.getValue() + "";
            }
            DialogUtils.logError(context, "sound", "pitch shift failed (should be reported): " + e.getMessage() + "/44100/" + maxAbsolute + "/" + modePart + "/1470//" + totalSamples / 2, e);
        } finally {
            try {
                dos.close();
                dis.close();
                if (masterDis != null) {
                    masterDis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //True if shifting was stopped before it finished
        boolean stopped = !shifting;
        // Cleared so isShifting reports false once the method has returned.
        shifting = false;

        if (listener != null) {
            if (errorMessage != null) {
                // A failure is reported only through errorMessage, including one set by
                // savePowers.
                err = new RuntimeException(errorMessage);
            }
            final Exception finalErr = err;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(finalErr);
                }
            });
        }

        return stopped;
    }

    private static final int PROCESS_SAMPLES = 2048;
    /**
     * Feeding blocks never exceed PROCESS_SAMPLES, the maximum set on the stretcher.
     */
    private RubberBandStretcher createStretcher(int sampleRate, double pitchScale) {
        RubberBandStretcher stretch = new RubberBandStretcher(sampleRate, 1, 1116417, 1.0, pitchScale);
        stretch.setMaxProcessSize(PROCESS_SAMPLES);
        return stretch;
    }

    /**
     * Writes each value as four big-endian bytes; a failure sets errorMessage, so runPitchShift
     * reports it through onError.
     */
    private void savePowers() {
        BufferedOutputStream bos = null;
        try {

            ByteBuffer byteBuffer = ByteBuffer.allocate(powers.length * 4);

            File powersFile = powersFile();
            bos = new BufferedOutputStream(new FileOutputStream(powersFile));

            for (int i = 0; i < powers.length; i++) {
                byteBuffer.putFloat(powers[i]);
            }

            bos.write(byteBuffer.array());
            bos.flush();

        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.logError(context, "sound", "powers save failed: " + e.getLocalizedMessage(), e);
            errorMessage = "Sorry, but pitch shift failed.\n\nDetails: " + e.getMessage();
        } finally {
            try {
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reverses savePowers; any failure, including a missing file, leaves powers null.
     */
    private void loadPowers() {
        FileInputStream fis = null;
        try {

            File powersFile = powersFile();
            fis = new FileInputStream(powersFile);

            byte[] bytes = new byte[(int) powersFile.length()];
            fis.read(bytes);
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

            // Four bytes per value: a 276-byte file gives 69 values.
            powers = new float[byteBuffer.array().length / 4];
            if (powers.length == 0) {
                //Empty file: no powers
                powers = null;
            }
            for (int i = 0; i < powers.length; i++) {
                powers[i] = byteBuffer.getFloat(i * 4);
            }

        } catch (Exception e) {
            powers = null;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
