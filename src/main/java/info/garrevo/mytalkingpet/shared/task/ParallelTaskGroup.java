/*
 * Runs a set of child tasks with one shared argument and exits once every child has reported.
 * Children start in insertion order, up to an optional cap on how many run at once. One exit
 * listener is attached to each child in enter; it records the outcome, frees a slot and calls
 * finishIfDone. finishIfDone either starts more pending children or, once all have finished, exits
 * with a name-keyed result map or with one joined error string. All children must be added before
 * go, because listeners are attached only during enter.
 */
package info.garrevo.mytalkingpet.shared.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ParallelTaskGroup<ArgType,ReturnType> extends Task<ArgType,Map<String,ReturnType>> {

    private ArgType argument;
    /**
     * Children started but not yet exited; compared with maxConcurrency before each start.
     */
    int runningCount = 0;
    /**
     * Zero means no cap, so every child starts in the first pass.
     */
    private int maxConcurrency = 0;
    /**
     * Insertion order here fixes the start order, the result map order and the error string order;
     * adding the same task again has no effect.
     */
    private Set<Task<ArgType, ReturnType>> tasks = new LinkedHashSet<>();
    private Map<Task<ArgType, ReturnType>, String> errors = new HashMap<>();
    private Map<Task<ArgType, ReturnType>, ReturnType> results = new HashMap<>();
    private Set<Task<ArgType, ReturnType>> started = new HashSet<>();
    private Set<Task<ArgType, ReturnType>> finished = new HashSet<>();

    public ParallelTaskGroup(String name) {
        super(name);
    }

    public ParallelTaskGroup<ArgType,ReturnType> addTask(Task<ArgType, ReturnType> newTask) {
        addTaskToSet(newTask);
        return this;
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // forward the interrupt signal to active tasks
        if (hasEntered()) {
            // Children not yet started are included here, but Task.interrupt ignores them because
            // they have not entered.
            for(Task task: tasks) {
                if (!finished.contains(task)) {
                    task.interrupt();
                }
            }
        }
    }

    public TaskList<ArgType, Map<String,ReturnType>> toTaskList() {
        return new TaskList<>(this);
    }

    @Override
    protected void enter(ArgType arg) {
        // An empty group succeeds at once with an empty map.
        if (tasks.size() > 0) {
            this.argument = arg;
            // attach exit listeners
            for(Task<ArgType, ReturnType> task: tasks) {
                // Listeners go on before any child starts, so a child that exits synchronously
                // inside go is still counted.
                task.addOnExitListener(exitListener);
            }
            startPendingTasks();
        } else {
            exitSuccessfully(new LinkedHashMap<String, ReturnType>());
        }
    }

    private void addTaskToSet(Task<ArgType, ReturnType> newTask) {
        tasks.add(newTask);
    }

    public ParallelTaskGroup<ArgType,ReturnType> setMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
        return this;
    }

    private void finishIfDone() {
        if (finished.size() >= tasks.size()) {
            // finished
            // if errors, concatenate them into one exit with error
            if (errors.size() > 0) {
                // One failure discards every result. Example: children A and B failing with "x"
                // and "y" give "A: x B: y ", with a trailing space.
                StringBuilder sb = new StringBuilder();
                for(Task<ArgType, ReturnType> task: tasks) {
                    if (errors.containsKey(task)) {
                        String error = errors.get(task);
                        sb.append(task.name).append(": ").append(error).append(" ");
                    }
                }
                exitWithError(sb.toString());
            } else {
                // exit successfully
                Map<String, ReturnType> resultsByName = new LinkedHashMap<>();
                for(Task<ArgType, ReturnType> task: tasks) {
                    // Keys are task names, so children sharing a name collapse into one entry, and
                    // the later one wins.
                    resultsByName.put(task.name, results.get(task));
                }
                this.exitSuccessfully(resultsByName);
            }
        } else {
            // keep going
            startPendingTasks();
        }
    }

    /**
     * Example with maxConcurrency 1 and three children: the first pass starts only the first
     * child. Its exit drops runningCount to 0, and finishIfDone calls back here to start the
     * second.
     */
    private void startPendingTasks() {
        for(Task<ArgType, ReturnType> task: tasks) {
            if (!started.contains(task)) {
                if (maxConcurrency == 0 || runningCount < maxConcurrency) {
                    ++runningCount;
                    started.add(task);
                    task.go(argument);
                }
            }
        }
    }

    /**
     * One listener instance serves every child; the caller argument tells the children apart.
     */
    private Task.ExitListener<ArgType,ReturnType> exitListener = new Task.ExitListener<ArgType,ReturnType>() {
        @Override
        public void onExitSuccessfully(Task<ArgType, ReturnType> caller, ReturnType returnArgument) {
            --runningCount;
            finished.add(caller);
            results.put(caller, returnArgument);
            finishIfDone();
        }

        @Override
        public void onExitWithError(Task<ArgType, ReturnType> caller, String errorMessage) {
            --runningCount;
            finished.add(caller);
            errors.put(caller, errorMessage);
            finishIfDone();
        }
    };
}
