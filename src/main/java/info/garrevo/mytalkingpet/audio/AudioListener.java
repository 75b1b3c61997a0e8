/*
 * Lets a screen move the mouth during playback and learn at the end whether an error stopped it.
 */
package info.garrevo.mytalkingpet.audio;

/**
 * Follows a playback: onProgress while it plays, with the mouth power of the current frame, and
 * onMessage once at the end, with null when it finished without an error.
 */
public interface AudioListener {
    void onProgress(float progress, double power);

    void onMessage(String message);
}
