package info.garrevo.mytalkingpet.shared.task;

/**
 * The step a TaskList runs once when it ends, with or without an error.
 */
public abstract class CompleteStep extends Task<Void, Void> {

    @Override
    protected void enter(Void arg) {
        execute();
        exitSuccessfully(null);
    }

    protected abstract void execute();
}
