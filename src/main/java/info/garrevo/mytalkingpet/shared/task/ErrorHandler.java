package info.garrevo.mytalkingpet.shared.task;

/**
 * The step a TaskList runs with the error message when one of its tasks fails.
 */
public abstract class ErrorHandler extends Task<String, Void> {

    @Override
    protected void enter(String error) {
        handle(error);
        exitSuccessfully(null);
    }

    protected abstract void handle(String error);
}
