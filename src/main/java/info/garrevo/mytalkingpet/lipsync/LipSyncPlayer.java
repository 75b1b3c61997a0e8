/*
 * Runs one polling thread from construction until the track stops playing, finish sees no more
 * progress, or the thread is interrupted. The caller writes audio in the meantime and calls finish
 * last.
 */
package info.garrevo.mytalkingpet.lipsync;

import android.media.AudioTrack;

/**
 * Follows an AudioTrack while it plays and reports the mouth frame its playback position has
 * reached, one frame being sampleRate / fps samples (1470 at 44100 Hz and 30 fps). The position is
 * polled once a frame on a thread of its own and each new frame index is reported once. Indexes
 * past the last of the given frames are reported too; the listener clamps them.
 */
public class LipSyncPlayer {
    /**
     * Once finish has been called, a position that stays put this many frames (1/3 s at 30 fps)
     * means the track has played everything written to it.
     */
    private static final int STALLED_FRAMES = 10;

    private final AudioTrack track;
    private final int samplesPerFrame;
    private final long frameMillis;
    private final PositionListener listener;
    private final Thread thread;
    /**
     * Volatile because finish sets it on the caller's thread while report reads it on the polling
     * thread.
     */
    private volatile boolean finishing = false;

    public LipSyncPlayer(AudioTrack track, int frames, int sampleRate, int fps, PositionListener listener) {
        this.track = track;
        // Both are integer divisions; 1000 / 30 gives a 33 ms poll interval.
        this.samplesPerFrame = sampleRate / fps;
        this.frameMillis = 1000L / fps;
        this.listener = listener;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                report();
            }
        });
        // Started in the constructor, so the track should already be playing; if it is not, the
        // loop ends at once and reports nothing.
        thread.start();
    }

    private void report() {
        int lastFrame = -1;
        int stalled = 0;
        // A track stopped or released by its owner ends the reporting too.
        while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // Example with 1470 samples a frame: a head position of 4410 gives mouth frame 3.
            int frame = track.getPlaybackHeadPosition() / samplesPerFrame;
            if (frame != lastFrame) {
                listener.onPosition(frame);
                lastFrame = frame;
                stalled = 0;
            } else if (finishing && ++stalled >= STALLED_FRAMES) {
                break;
            }
            try {
                Thread.sleep(frameMillis);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Call once everything has been written to the track. Blocks until the track has played the
     * last frame written, so it is not stopped early, and ends the reporting.
     */
    public void finish() {
        finishing = true;
        try {
            // Waits until the position has stayed put for ten polls, about 330 ms at 30 fps after
            // its last move.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
