/*
 * A single callback that an audio producer calls for each frame it passes on.
 */
package info.garrevo.mytalkingpet.audio;

/**
 * Receives the shifted audio one frame at a time, with that frame's mouth power and the fraction
 * of the file read so far.
 */
public interface AudioCallback {
    void onBuffer(double amplitude, short[] data, int numSamples, float progress);
}
