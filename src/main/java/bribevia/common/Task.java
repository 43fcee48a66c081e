/*
 * Blocking one-shot task with no result value. execute marks it pending and runs each registered
 * callback on the caller's thread while holding the task's monitor. It then waits until setResult
 * or setException completes the task, and either returns or rethrows the stored exception.
 * fromResult and fromException build tasks that are already complete.
 */
package bribevia.common;

import java.util.LinkedList;

public class Task {
    private static final int ready = 0;
    private static final int pending = 1;
    private static final int succeeded = 2;
    private static final int faulted = 3;
    private int state;
    private boolean isCompleted;
    private RuntimeException exception;

    public interface ExecuteCallback extends Runnable {

    }

    private final LinkedList<ExecuteCallback> executeCallback = new LinkedList<>();

    public Task() {
        this.state = ready;
        this.isCompleted = false;
    }

    /**
     * Duplicates are found with equals, so registering the same callback twice throws.
     */
    public void registerExecuteCallback(ExecuteCallback callback) {
        if (executeCallback.contains(callback)) {
            throw new RuntimeException("registerExecuteCallback failed! 重复注册！");
        }
        executeCallback.add(callback);
    }

    public boolean unregisterExecuteCallback(ExecuteCallback callback) {
        return executeCallback.remove(callback);
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Only valid while pending: before execute or after completion it throws, so each task
     * completes at most once.
     */
    public synchronized void setResult() {
        if (state == ready) {
            throw new RuntimeException("Task setResult error! task has not execute!");
        }
        if (state != pending) {
            throw new RuntimeException("Task setResult error! task is completed!");
        }
        state = succeeded;
        isCompleted = true;
        notify();
    }

    public synchronized void setException(RuntimeException e) {
        if (state == ready) {
            throw new RuntimeException("Task setException error! task has not execute!");
        }
        if (state != pending) {
            throw new RuntimeException("Task setException error! task is completed!");
        }
        state = faulted;
        exception = e;
        isCompleted = true;
        notify();
    }


    public static Task fromResult() {
        Task t = new Task();
        t.state = succeeded;
        t.isCompleted = true;
        return t;
    }


    public static Task fromException(RuntimeException e) {
        Task t = new Task();
        t.state = faulted;
        t.isCompleted = true;
        t.exception = e;
        return t;
    }

    public void execute() {
        // Tasks completed before execute, such as those from fromResult, skip the callbacks
        // entirely.
        if (!isCompleted) {
            try {
                synchronized (this) {
                    state = pending;
                    // Callbacks run while the monitor is held, so a completing call from another
                    // thread blocks until wait releases it.
                    for (ExecuteCallback callback : executeCallback) {
                        callback.run();
                    }
                    executeCallback.clear();
                    // A callback may already have completed the task on this thread.
                    while (!isCompleted) {
                        wait();
                    }
                }
            } catch (Exception e) {
                // Wraps both an interrupted wait and anything a callback throws, including
                // RuntimeExceptions.
                throw new RuntimeException(e);
            }
        }
        switch (state) {
            case succeeded:
                return;
            default:
                // A later execute on a completed task repeats the same outcome; after
                // setException(null) this throw raises a NullPointerException.
                throw exception;
        }
    }
}
