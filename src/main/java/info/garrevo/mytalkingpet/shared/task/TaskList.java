/*
 * Runs tasks one after another, passing each task's result as the argument of the next. The list
 * exits with the last task's result under an unchecked cast. Each added task gets a listener that
 * starts its successor, and an error at any step ends the list with that message prefixed by the
 * task name. The complete step runs on both outcomes, before the list's own exit listeners.
 */
package info.garrevo.mytalkingpet.shared.task;

import java.util.ArrayList;
import java.util.List;

public class TaskList<ArgType, ReturnType> extends Task<ArgType,ReturnType> {

    /**
     * Raw types let steps with different argument and result types share one list.
     */
    private List<Task> tasks = new ArrayList<>();
    private CompleteStep completeStep;
    private ErrorHandler errorHandler;

    public TaskList(String name) {
        super(name);
    }

    public TaskList() {}

    public <QueueArgType, QueueReturnType> TaskList(Task<QueueArgType, QueueReturnType> firstTask) {
        addTask(firstTask);
    }

    public final <QueueArgType, QueueReturnType> TaskList<ArgType,ReturnType> addTask(final Task<QueueArgType,QueueReturnType> newTask) {
        tasks.add(newTask);

        Task.ExitListener<QueueArgType,QueueReturnType> queueExitListener = new Task.ExitListener<QueueArgType,QueueReturnType>() {
            @Override
            public void onExitSuccessfully(Task<QueueArgType,QueueReturnType> caller, QueueReturnType returnArgument) {
                // Example with three steps: a caller at index 1 starts index 2 with its result. A
                // caller at index 2 gives 3, equal to the size, and ends the list.
                int lastTaskIndex = tasks.lastIndexOf(caller);
                int newTaskIndex = lastTaskIndex + 1;
                if (newTaskIndex >= tasks.size()) {
                    // this is the last task
                    notifyComplete();
                    TaskList.this.exitSuccessfully((ReturnType)returnArgument);
                } else if (TaskList.this.isInterrupted()) {
                    // Interruption is checked only after a step that is not the last succeeds; the
                    // last step's success ends the list normally even when interrupted.
                    TaskList.this.exitWithError("task list interrupted");
                } else {
                    tasks.get(newTaskIndex).go(returnArgument);
                }
            }

            @Override
            public void onExitWithError(Task<QueueArgType,QueueReturnType> caller, String errorMessage) {
                // Example: step "download" failing with "timeout" gives "task download: timeout",
                // or "task list interrupted. task download: timeout" after an interrupt.
                errorMessage = "task " + caller.name + ": " + errorMessage;
                if (TaskList.this.isInterrupted()) {
                    errorMessage = "task list interrupted. " + errorMessage;
                }
                reportError(errorMessage);
                notifyComplete();
                TaskList.this.exitWithError(errorMessage);
            }
        };

        newTask.addOnExitListener(queueExitListener);
        return this;
    }

    public final TaskList<ArgType, ReturnType> setCompleteStep(CompleteStep step) {
        this.completeStep = step;
        return this;
    }

    @Override
    protected void enter(ArgType arg) {
        if (tasks.size() > 0) {
            // Only the first step starts here; the listeners added in addTask start the rest.
            tasks.get(0).go(arg);
        } else {
            // Unlike ParallelTaskGroup, an empty list fails rather than succeeds.
            exitWithError("empty task list");
        }
    }

    public TaskList<ArgType, ReturnType> runOnWorkerThreadList() {
        // The cast holds because the superclass method returns this.
        return (TaskList<ArgType, ReturnType>) super.onWorkerThread();
    }

    public TaskList<ArgType, ReturnType> addExitListenerTyped(ExitListener<ArgType, ReturnType> onExitListener) {
        return (TaskList<ArgType, ReturnType>) super.addOnExitListener(onExitListener);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // forward the interrupt signal to the active task
        for(Task task: tasks) {
            if (task.hasEntered() && !task.hasExited()) {
                task.interrupt();
            }
        }
    }

    @Override
    public Task addOnExitListener(Task.ExitListener onExitListener) {
        return this.addExitListenerTyped(onExitListener);
    }

    @Override
    public Task onWorkerThread() {
        return runOnWorkerThreadList();
    }

    private void notifyComplete() {
        // The complete step, when set, is started with a null argument.
        if (null != completeStep) completeStep.go(null);
    }

    private void reportError(String error) {
        if (null != errorHandler) errorHandler.go(error);
    }
}
