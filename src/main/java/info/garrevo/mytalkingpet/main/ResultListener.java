package info.garrevo.mytalkingpet.main;

public interface ResultListener {
    public void onSuccess();

    /**
     * Receives a message describing the error.
     */
    public void onFailure(String errorMessage);
}
