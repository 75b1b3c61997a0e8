/*
 * Callback for reporting a float progress value, answered with a boolean, and for reporting a
 * failure.
 */
package info.garrevo.mytalkingpet.shared;

public interface ProgressListener {
    boolean onProgress(float progress);
    void onError(Throwable err);
}
