/*
 * Callbacks reporting a reached limit or a failure with its message.
 */
package info.garrevo.mytalkingpet.main;

public interface ResultListener {
    public void onLimitReached();

    public void onFailure(String errorMessage);
}
