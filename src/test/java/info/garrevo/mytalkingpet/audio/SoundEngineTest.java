/*
 * Drives SoundEngine through Robolectric's audio shadows: record feeds a sample array through the
 * shadow AudioRecord and stops the engine once it is used up, shift or runPitchShift then trims
 * and shifts it into the shifted file and the per-frame mouth powers, and playback writes into
 * PlayingAudioTrack, whose static counter stands for the track's progress. The helpers read the
 * engine's files back as big-endian shorts and floats, at 44100 samples a second and 1470 samples,
 * a thirtieth of a second, per power frame. Steps must run in the order record, shift, then
 * playback or streamPowers, since each reads files the previous one wrote.
 */
package info.garrevo.mytalkingpet.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Looper;

import info.garrevo.mytalkingpet.main.ResultListener;
import info.garrevo.mytalkingpet.shared.ProgressListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundEngineTest.PlayingAudioTrack.class)
public class SoundEngineTest {

    /**
     * A track that takes the samples written to it at four times real time, with its playback head
     * at the last sample written.
     */
    @Implements(AudioTrack.class)
    public static class PlayingAudioTrack extends ShadowAudioTrack {
        /**
         * Shared by every track instance and read from other threads, hence volatile; setUp and
         * the stop case reset it to 0.
         */
        static volatile int written;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException {
            // Sleeps a quarter of the samples' play time: 4410 samples take 4410 * 250 / 44100 =
            // 25 ms instead of 100 ms.
            Thread.sleep(size * 250L / 44100);
            written += size;
            return size;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // Reporting every written sample as played lets the engine see playback caught up as
            // soon as a write returns.
            return written;
        }
    }

    private Context context;
    private SoundEngine engine;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        engine = new SoundEngine(context);
        // Zeroed per test, since the static count would otherwise carry over from the previous
        // test.
        PlayingAudioTrack.written = 0;
    }

    /** Silence, then a 440 Hz tone of the given peak from sample start to end, then silence. */
    public static short[] tone(int length, int start, int end, int peak) {
        short[] samples = new short[length];
        for (int i = start; i < end; i++) {
            samples[i] = (short) (peak * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }
        return samples;
    }

    /** Records the samples through the shadow AudioRecord and waits for the recording to end. */
    public static void record(final SoundEngine engine, final short[] samples) throws InterruptedException {
        // One-element arrays let the anonymous source, which runs on the engine's recording
        // thread, advance the count and publish that thread.
        final int[] read = {0};
        final Thread[] recorder = {null};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Remembering the reading thread lets record join it once the engine's recording
                // loop ends.
                recorder[0] = Thread.currentThread();
                // Hands out at most what is left, so the final read may be shorter than size and
                // any later read returns 0.
                int n = Math.min(size, samples.length - read[0]);
                System.arraycopy(samples, read[0], buf, offset, n);
                read[0] += n;
                if (read[0] == samples.length) {
                    // Stopping from inside the last read ends the recording exactly at the end of
                    // samples rather than after some delay.
                    engine.stopRecording();
                }
                return n;
            }
        });
        engine.startRecording(new ResultListener() {
            @Override
            public void onLimitReached() {
            }

            @Override
            public void onFailure(String errorMessage) {
                // An engine failure fails the test instead of passing unnoticed.
                throw new AssertionError(errorMessage);
            }
        });
        // Waits up to 30 s for the first read, then up to 5 s for the recording thread to finish,
        // so its file is complete before the next step.
        for (int i = 0; i < 3000 && recorder[0] == null; i++) {
            Thread.sleep(10);
        }
        recorder[0].join(5000);
    }

    static short[] readShorts(File file) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // Raw 16-bit samples, two bytes each, read big-endian with no header skipped: a
        // 154350-byte file gives 77175 samples.
        short[] samples = new short[(int) file.length() / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = in.readShort();
        }
        in.close();
        return samples;
    }

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    private float[] readPowers() throws Exception {
        File file = file("powers_file.wav");
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // Four bytes per float, one power per frame.
        float[] powers = new float[(int) file.length() / 4];
        for (int i = 0; i < powers.length; i++) {
            powers[i] = in.readFloat();
        }
        in.close();
        return powers;
    }

    /**
     * Shifts on the engine's own thread, stopped at its first progress report if asked, and waits
     * for the closing onError on the main looper.
     */
    private void shift(float pitch, final boolean stop) throws InterruptedException {
        final List<Throwable> finished = new ArrayList<>();
        engine.startPitchShift(pitch, new ProgressListener() {
            @Override
            public boolean onProgress(float progress) {
                // Returning true at the first report stops the shift; false lets it run to the
                // end.
                return stop;
            }

            @Override
            public void onError(Throwable err) {
                finished.add(err);
            }
        });
        // Idles the main looper each round so the closing onError posted there runs; a null error
        // marks success and anything else fails the assertions below.
        for (int i = 0; i < 3000 && finished.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, finished.size());
        assertNull(finished.get(0));
    }

    @Test
    public void recordingAndPitchShiftWriteShiftedFileAndPowers() throws Exception {
        // 0.5 s silence, 1 s tone, 0.75 s silence; the trim drops the first and last 0.25 s.
        record(engine, tone(99225, 22050, 66150, 8000));
        shift(1f, false);

        float[] powers = readPowers();
        // The trimmed recording is 99225 - 22050 = 77175 samples; 77175 / 1470 gives 52 whole
        // frames, plus one for the partial rest, so 53 powers.
        assertEquals((99225 - 22050) / 1470 + 1, powers.length);
        // The tone spans frames 7.5 to 37.5 of the trimmed recording.
        assertTrue(powers[5] < 0.05f);
        assertTrue(powers[20] > 0.3f);
        assertTrue(powers[powers.length - 5] < 0.05f);
        assertTrue(engine.hasShiftedFile());

        // A raised pitch keeps the length, less the stretcher's latency, and doubles the frequency:
        // 0.45 s of the 440 Hz tone crosses zero 399 times.
        shift(2f, false);
        short[] shifted = readShorts(file("pitchshifted_file.wav"));
        // A tolerance of 4410 samples, a tenth of a second, absorbs the stretcher's latency.
        assertEquals(99225 - 22050, shifted.length, 4410);
        // Samples 20000 to 40000 are 0.45 s at 44100 Hz; a 440 Hz sine crosses zero 880 times a
        // second, about 399 here, so 798 at pitch 2, within 20.
        assertEquals(2 * 399, zeroCrossings(shifted, 20000, 40000), 20);
    }

    private static int zeroCrossings(short[] samples, int from, int to) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // Counts each sign change between neighbours, with 0 counted as non-negative.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
        }
        return crossings;
    }

    @Test
    public void playbackReportsPowersAndEndsWithNullMessage() throws Exception {
        record(engine, tone(99225, 22050, 66150, 8000));
        shift(1f, false);
        // A copy-on-write list lets the checks below read it while another thread may still be
        // adding reports.
        final List<Double> reported = new CopyOnWriteArrayList<>();
        final List<String> messages = new ArrayList<>();
        AudioListener listener = new AudioListener() {
            @Override
            public void onProgress(float progress, double power) {
                reported.add(power);
            }

            @Override
            public void onMessage(String message) {
                messages.add(message);
            }
        };

        engine.startPlayback(1f, listener);
        // Each round sleeps 10 ms and moves the looper clock 50 ms so posted progress and the
        // single closing message arrive; it ends at the first message or after 3000 rounds.
        for (int i = 0; i < 3000 && messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(1, messages.size());
        assertNull(messages.get(0));
        // The track got exactly the trimmed length, the whole shifted file at pitch 1.
        assertEquals(99225 - 22050, PlayingAudioTrack.written);
        List<Float> powers = new ArrayList<>();
        for (float power : readPowers()) {
            powers.add(power);
        }
        double max = 0;
        // Every report but the last must equal one of the stored frame powers, compared as float
        // since the file holds floats.
        for (double power : reported.subList(0, reported.size() - 1)) {
            assertTrue(powers.contains((float) power));
            max = Math.max(max, power);
        }
        assertTrue(max > 0.3);
        // The closing report: the end, mouth closed.
        assertEquals(0.0, reported.get(reported.size() - 1), 0.0);

        // A stop ends the playback early, without a message.
        PlayingAudioTrack.written = 0;
        engine.startPlayback(1f, listener);
        // Waits until a first buffer has been written, so the stop lands during playback.
        for (int i = 0; i < 3000 && PlayingAudioTrack.written == 0; i++) {
            Thread.sleep(5);
        }
        engine.stopPlayback();
        // A fixed 100 rounds rather than a condition, since the check is that nothing more
        // arrives; the message count must stay at 1.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(1, messages.size());
        assertTrue(PlayingAudioTrack.written < 99225 - 22050);
    }

    @Test
    public void trimSkipsQuarterSecondLeadInAndFadesButCopiesShortRecordingsWhole() throws Exception {
        // One second of a rising ramp, value i / 4, so each trimmed sample can be traced to its
        // raw index.
        short[] raw = new short[44100];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (short) (i / 4);
        }
        record(engine, raw);
        // Runs on the calling thread with no listener, so its files are ready when it returns.
        engine.runPitchShift(1f, null);
        short[] trimmed = readShorts(file("recording_file.wav"));
        // 0.25 s skipped at the start and 0.25 s left unread at the end.
        assertEquals(44100 - 22050, trimmed.length);
        // Sample 0 is 0, sample 441 half its raw value and sample 882 the full raw value, so the
        // fade-in rises over 882 samples, 20 ms; the last sample under a hundredth of its raw
        // value shows a fade-out.
        assertEquals(0, trimmed[0]);
        assertEquals(raw[11025 + 441] / 2, trimmed[441], 1);
        assertEquals(raw[11025 + 882], trimmed[882]);
        assertEquals(raw[11025 + 5000], trimmed[5000]);
        assertTrue(trimmed[trimmed.length - 1] < raw[44100 - 11025 - 1] / 100);

        // At 23813 samples, about 0.54 s, the recording file must equal the input, with no lead-in
        // skipped and no fade.
        short[] shortRaw = new short[23813];
        for (int i = 0; i < shortRaw.length; i++) {
            shortRaw[i] = (short) (i / 4);
        }
        record(engine, shortRaw);
        engine.runPitchShift(1f, null);
        assertTrue(java.util.Arrays.equals(shortRaw, readShorts(file("recording_file.wav"))));
    }

    /** A square wave of the given peak, so every sample sits at the peak. */
    private static short[] square(int peak) {
        short[] samples = new short[44100];
        for (int i = 0; i < samples.length; i++) {
            // Alternating signs put every sample at the peak's magnitude, so the output peak shows
            // the gain directly.
            samples[i] = (short) (i % 2 == 0 ? peak : -peak);
        }
        return samples;
    }

    private short shiftedPeak() throws Exception {
        short max = 0;
        for (short s : readShorts(file("pitchshifted_file.wav"))) {
            // Tracks the largest magnitude in the shifted file.
            max = (short) Math.max(max, Math.abs(s));
        }
        return max;
    }

    @Test
    public void gainBoostsToTheRecordedPeakCappedAndKeptAfterRestart() throws Exception {
        // The output is 0.95 times the input, times min(2.818, 32768 / peak).
        record(engine, square(16384));
        engine.runPitchShift(1f, null);
        // 32768 / 16384 = 2 is under 2.818, so the gain is 2: 0.95 * 2 * 16384 is about 31130.
        assertEquals(0.95 * 2 * 16384, shiftedPeak(), 2);

        record(engine, square(4096));
        engine.runPitchShift(1f, null);
        // 32768 / 4096 = 8 exceeds the cap, so 2.818 applies: about 10965.
        assertEquals(0.95 * 2.818 * 4096, shiftedPeak(), 2);

        // A new engine shifts again with the peak the last shift saved.
        new SoundEngine(context).runPitchShift(1f, null);
        // The fresh engine recorded nothing yet reaches the same peak, so the saved peak outlives
        // the first engine.
        assertEquals(0.95 * 2.818 * 4096, shiftedPeak(), 2);
    }

    @Test
    public void hasShiftedFileIsFalseAfterANewRecording() throws Exception {
        record(engine, tone(30000, 0, 30000, 8000));
        engine.runPitchShift(1f, null);
        assertTrue(engine.hasShiftedFile());

        record(engine, tone(30000, 0, 30000, 8000));
        // The old shifted file is still on disk after the new recording, yet hasShiftedFile turns
        // false, so it checks more than the file's existence.
        assertTrue(file("pitchshifted_file.wav").exists());
        assertFalse(engine.hasShiftedFile());
    }

    @Test
    public void aStoppedShiftKeepsNeitherItsFileNorItsMouthData() throws Exception {
        // Ten seconds of tone, long enough that a shift stopped at its first progress report
        // leaves only part of its output.
        record(engine, tone(441000, 0, 441000, 8000));
        shift(1f, true);
        // Shorter than the full output of 2 * (441000 - 22050) bytes.
        assertTrue(file("pitchshifted_file.wav").length() < 2 * (441000 - 22050));
        assertFalse(engine.hasShiftedFile());

        // The next shift computes the mouth data of the whole recording again.
        shift(1f, false);
        float[] powers = readPowers();
        // With the tone running to the end, a frame near the end must be loud, showing the powers
        // cover the whole recording.
        assertTrue(powers[powers.length - 5] > 0.3f);
    }

    /** Collects the amplitude of each frame streamPowers hands on. */
    private static class Frames implements AudioCallback {
        /**
         * One entry per callback, amplitude and sample count kept in step.
         */
        final List<Double> amplitudes = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();

        @Override
        public void onBuffer(double amplitude, short[] data, int numSamples, float progress) {
            amplitudes.add(amplitude);
            sizes.add(numSamples);
        }
    }

    @Test
    public void powersFileRoundTrip() throws Exception {
        record(engine, tone(99225, 22050, 66150, 8000));
        engine.runPitchShift(1f, null);
        Frames first = new Frames();
        // A true result marks that the frames were streamed.
        assertTrue(engine.streamPowers(first));

        // A new engine reads the powers back from their file.
        Frames second = new Frames();
        assertTrue(new SoundEngine(context).streamPowers(second));
        // The file-backed engine yields the same amplitudes in the same order.
        assertEquals(first.amplitudes, second.amplitudes);
        // The float from the file, widened to double, must be among the streamed amplitudes.
        assertTrue(second.amplitudes.contains((double) readPowers()[20]));
    }

    @Test
    public void streamPowersClampsFramesPastThePowersToTheLastOne() throws Exception {
        // Here the tone runs from 0.5 s to the end of the recording.
        record(engine, tone(99225, 22050, 99225, 8000));
        engine.runPitchShift(1f, null);
        float[] powers = readPowers();
        // A shifted file longer than the powers: as long again, in silence.
        try (FileOutputStream out = new FileOutputStream(file("pitchshifted_file.wav"), true)) {
            // Appending as many zero bytes as the file already holds doubles it with silence.
            out.write(new byte[(int) file("pitchshifted_file.wav").length()]);
        }

        Frames frames = new Frames();
        assertTrue(engine.streamPowers(frames));
        // About twice as many frames as powers, with a few allowed for rounding.
        assertTrue(frames.amplitudes.size() > powers.length * 2 - 3);
        // The last frame is a full 1470 samples.
        assertEquals(Integer.valueOf(1470), frames.sizes.get(frames.sizes.size() - 1));
        for (int i = powers.length; i < frames.amplitudes.size(); i++) {
            // Frames past the stored powers repeat the last power exactly.
            assertEquals(powers[powers.length - 1], frames.amplitudes.get(i), 0.0);
        }
    }
}
