/*
 * The single callback LipSyncPlayer calls from its polling thread, not the main thread.
 */
package info.garrevo.mytalkingpet.lipsync;

public interface PositionListener {
    /**
     * Receives the index of the mouth frame the playback has reached.
     */
    void onPosition(int frame);
}
