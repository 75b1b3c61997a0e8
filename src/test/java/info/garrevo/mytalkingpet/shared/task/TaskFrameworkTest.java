/*
 * Exercises the task framework synchronously. Step tasks exit inside enter unless they are held,
 * so go() runs everything at once, and held steps are ended later by finish(). TaskList runs tasks
 * one after another and passes each result on to the next, then runs a complete step.
 * ParallelTaskGroup gives every task the same argument within a concurrency limit, collects
 * results by task name and joins the errors. A shared log records the order in which tasks are
 * entered.
 */
package info.garrevo.mytalkingpet.shared.task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskFrameworkTest {

    /**
     * Every Step and complete step appends to this one list, so its order shows the order of
     * entry.
     */
    private final List<String> log = new ArrayList<>();

    /** Adds one to its argument; fails with the given error; or waits for finish() when held. */
    private class Step extends Task<Integer, Integer> {
        /**
         * When set, enter fails at once with this message.
         */
        String error;
        /**
         * When true, enter returns without exiting, so the task keeps running until finish() is
         * called.
         */
        boolean held;
        boolean wasInterrupted;
        /**
         * The argument is kept so that finish() can still exit with arg + 1 after enter has
         * returned.
         */
        Integer arg;

        Step(String name) {
            super(name);
        }

        @Override
        protected void enter(Integer arg) {
            this.arg = arg;
            log.add(name + ":" + arg);
            if (error != null) exitWithError(error);
            else if (!held) exitSuccessfully(arg + 1);
        }

        void finish() {
            exitSuccessfully(arg + 1);
        }

        @Override
        protected void interrupted() {
            // Only set when the framework interrupts a task that is still running.
            wasInterrupted = true;
        }
    }

    /**
     * Keeps whatever the task passes to its listener: the result on success, or the message on
     * error.
     */
    private class Outcome<T> implements Task.ExitListener<Integer, T> {
        T result;
        String error;

        @Override
        public void onExitSuccessfully(Task<Integer, T> caller, T returnArgument) {
            result = returnArgument;
        }

        @Override
        public void onExitWithError(Task<Integer, T> caller, String errorMessage) {
            error = errorMessage;
        }
    }

    /**
     * The complete step only logs "complete", which shows whether it ran after success or after an
     * error.
     */
    private CompleteStep completeStep() {
        return new CompleteStep() {
            @Override
            protected void execute() {
                log.add("complete");
            }
        };
    }

    @Test
    public void taskListRunsTasksInOrderHandingOnResults() {
        Outcome<Integer> outcome = new Outcome<>();
        TaskList<Integer, Integer> list = new TaskList<Integer, Integer>(new Step("a"))
                .addTask(new Step("b")).addTask(new Step("c")).setCompleteStep(completeStep());
        list.addExitListenerTyped(outcome);

        // Trace: a gets 0 and returns 1, b gets 1 and returns 2, c gets 2 and returns 3. The
        // listener receives 3.
        list.go(0);

        assertEquals(Arrays.asList("a:0", "b:1", "c:2", "complete"), log);
        assertEquals(Integer.valueOf(3), outcome.result);
    }

    @Test
    public void taskListStopsAtTheFirstErrorAndStillCompletes() {
        Step failing = new Step("b");
        failing.error = "boom";
        Outcome<Integer> outcome = new Outcome<>();
        TaskList<Integer, Integer> list = new TaskList<Integer, Integer>(new Step("a"))
                .addTask(failing).addTask(new Step("c")).setCompleteStep(completeStep());
        list.addExitListenerTyped(outcome);

        list.go(0);

        // c is never entered, the complete step still runs, and the list prefixes the error with
        // "task b: ".
        assertEquals(Arrays.asList("a:0", "b:1", "complete"), log);
        assertEquals("task b: boom", outcome.error);
    }

    @Test
    public void parallelGroupKeepsToItsConcurrencyLimit() {
        Step first = new Step("first");
        Step second = new Step("second");
        // Both steps are held, so the test decides when each one ends.
        first.held = second.held = true;
        Outcome<Map<String, Integer>> outcome = new Outcome<>();
        ParallelTaskGroup<Integer, Integer> group = new ParallelTaskGroup<Integer, Integer>("group")
                .addTask(first).addTask(second).setMaxConcurrency(1);
        group.addOnExitListener(outcome);

        // With a limit of 1, only first starts. second starts when first finishes, and it gets the
        // group's argument 5, not first's result.
        group.go(5);
        assertEquals(Arrays.asList("first:5"), log);

        first.finish();
        assertEquals(Arrays.asList("first:5", "second:5"), log);

        second.finish();
        // The result map is keyed by task name, and each entry is 5 + 1.
        assertEquals(Integer.valueOf(6), outcome.result.get("first"));
        assertEquals(Integer.valueOf(6), outcome.result.get("second"));
    }

    @Test
    public void parallelGroupCollectsEveryErrorAfterAllTasksEnd() {
        Step a = new Step("a");
        Step b = new Step("b");
        Step c = new Step("c");
        a.error = "no network";
        c.error = "denied";
        Outcome<Map<String, Integer>> outcome = new Outcome<>();
        ParallelTaskGroup<Integer, Integer> group = new ParallelTaskGroup<Integer, Integer>("group")
                .addTask(a).addTask(b).addTask(c);
        group.addOnExitListener(outcome);

        group.go(0);

        // All three steps are entered even though a fails first, so the group does not stop at an
        // error.
        assertEquals(3, log.size());
        // Each error is joined as "name: message " with a trailing space, in the order the tasks
        // were added. b's success does not appear.
        assertEquals("a: no network c: denied ", outcome.error);
    }

    @Test
    public void interruptReachesOnlyTheTasksStillRunning() {
        Step done = new Step("done");
        Step running = new Step("running");
        running.held = true;
        ParallelTaskGroup<Integer, Integer> group = new ParallelTaskGroup<Integer, Integer>("group")
                .addTask(done).addTask(running);
        // toTaskList wraps the group in a list, and interrupting that list reaches into the group.
        TaskList<Integer, Map<String, Integer>> list = group.toTaskList();

        list.go(0);
        // By this point done has already exited inside go(), and only running is still held.
        list.interrupt();

        assertTrue(running.wasInterrupted);
        assertFalse(done.wasInterrupted);
        assertTrue(group.isInterrupted());
    }
}
