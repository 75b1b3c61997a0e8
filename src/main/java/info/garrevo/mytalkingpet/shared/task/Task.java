/*
 * Base for one-shot asynchronous steps. go enters the task once, either on the main thread (inline
 * when already there, otherwise posted) or on a fresh worker thread. The subclass ends the task by
 * calling exitSuccessfully or exitWithError. Atomic entered and exited flags turn repeated go
 * calls and repeated exits into no-ops, and exit listeners always run on the main thread.
 * interrupt only marks and notifies a task between entry and exit.
 */
package info.garrevo.mytalkingpet.shared.task;

import android.os.Handler;
import android.os.Looper;

import info.garrevo.mytalkingpet.shared.DisabledLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Task<ArgType, ReturnType> {
    private boolean mRunOnMainThread = true;
    /**
     * Subclasses read this through isInterrupted; TaskList checks it between steps.
     */
    private AtomicBoolean mIsInterrupted = new AtomicBoolean(false);
    private List<ExitListener<ArgType,ReturnType>> mExitListeners = new ArrayList<>();
    private AtomicBoolean mHasEntered = new AtomicBoolean(false);
    private AtomicBoolean mHasExited = new AtomicBoolean(false);
    /**
     * Used in log lines, in TaskList error prefixes and as the key in ParallelTaskGroup results.
     */
    public final String name;

    public Task() {
        name = UUID.randomUUID().toString();
    }

    public Task(String name) {
        this.name = name;
    }

    public void go(final ArgType arg) {
        // getAndSet lets only the first call through, even when two threads race.
        if (!mHasEntered.getAndSet(true)) {
            Runnable enterRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        DisabledLog.log("MTPTaskList", "task " + name + " entered");
                        enter(arg);
                    } catch (Exception ex) {
                        // Only exceptions thrown while enter itself runs end up here, and the
                        // message may be null.
                        exitWithError(ex.getMessage());
                    }
                }
            };

            if (mRunOnMainThread) {
                // Runs inline, so enter, and any exit it triggers synchronously, completes before
                // go returns.
                if (isCurrentlyOnMainThread()) enterRunnable.run();
                else new Handler(Looper.getMainLooper()).post(enterRunnable);
            }
            else {
                Thread runner = new Thread(enterRunnable);
                runner.start();
            }
        }
    }

    /**
     * Listeners are read at exit time, so one added after the exit is never called; adding the
     * same one twice calls it twice.
     */
    public Task<ArgType,ReturnType> addOnExitListener(ExitListener<ArgType,ReturnType> onExitListener) {
        mExitListeners.add(onExitListener);
        return this;
    }

    /**
     * Takes effect only if called before go.
     */
    public Task<ArgType,ReturnType> onWorkerThread() {
        mRunOnMainThread = false;
        return this;
    }

    protected abstract void enter(ArgType arg);

    @Override
    public String toString() {
        // For anonymous subclasses this yields the parent class name, e.g. "Task: play license
        // checking".
        return getClass().getSuperclass().getSimpleName() + ": " + name;
    }

    protected void exitSuccessfully(final ReturnType returnValue) {
        DisabledLog.log("MTPTaskList", "task " + name + " exited successfully");
        // The log above still runs for a second exit, but only the first exit, success or error,
        // reaches the listeners.
        if (!mHasExited.getAndSet(true)) {
            if (isCurrentlyOnMainThread()) launchExitListenersSuccessful(returnValue);
            else new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    launchExitListenersSuccessful(returnValue);
                }
            });
        }
    }

    protected void exitWithError(final String errorMessage) {
        DisabledLog.log("MTPTaskList", "task " + name + " exited with error: " + errorMessage);
        if (!mHasExited.getAndSet(true)) {
            if (isCurrentlyOnMainThread()) launchExitListenersError(errorMessage);
            else new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    launchExitListenersError(errorMessage);
                }
            });
        }
    }

    public interface ExitListener<ArgType,ReturnType> {
        void onExitSuccessfully(Task<ArgType,ReturnType> caller, ReturnType returnArgument);
        void onExitWithError(Task<ArgType,ReturnType> caller, String errorMessage);
    }

    /**
     * Hook called by interrupt while the task runs; subclasses override it to stop their work.
     */
    protected void interrupted() {
        // default implementation does nothing
    }

    public void interrupt() {
        // Before go or after exit this does nothing, and the flag stays false.
        if (hasEntered() && !hasExited()) {
            mIsInterrupted.set(true);
            interrupted();
        }
    }

    protected final boolean isInterrupted() {
        return mIsInterrupted.get();
    }

    protected final boolean hasEntered() {
        return mHasEntered.get();
    }

    protected final boolean hasExited() {
        return mHasExited.get();
    }

    private void launchExitListenersSuccessful(ReturnType returnArgument) {
        for (ExitListener<ArgType,ReturnType> exitListener : mExitListeners) {
            exitListener.onExitSuccessfully(this, returnArgument);
        }
    }

    private void launchExitListenersError(String errorMessage) {
        for (ExitListener<ArgType,ReturnType> exitListener : mExitListeners) {
            exitListener.onExitWithError(this, errorMessage);
        }
    }

    protected boolean isCurrentlyOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
