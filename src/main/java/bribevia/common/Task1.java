/*
 * Blocking one-shot task that produces a value of type T, with the same life cycle as Task.
 * execute switches to pending, runs the registered callbacks under the task's monitor on the
 * calling thread, and waits until setResult or setException is called. It then returns the stored
 * result or throws the stored exception. fromResult and fromException give tasks that are already
 * finished.
 */
package bribevia.common;

import java.util.LinkedList;

public class Task1<T> {
    private static final int ready = 0;
    private static final int pending = 1;
    private static final int succeeded = 2;
    private static final int faulted = 3;
    private int state;
    private boolean isCompleted;
    private T result;
    private RuntimeException exception;

    public interface ExecuteCallback extends Runnable {

    }

    private final LinkedList<ExecuteCallback> executeCallback = new LinkedList<>();

    public Task1() {
        this.state = ready;
        this.isCompleted = false;
    }

    /**
     * The duplicate check uses equals, so the same callback cannot be queued twice.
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
     * Throws unless pending, so a result can only be set after execute has started and before
     * anything else completes the task; notify wakes the thread waiting in execute.
     */
    public synchronized void setResult(T t) {
        if (state == ready) {
            throw new RuntimeException("Task1 setResult error! task has not execute!");
        }
        if (state != pending) {
            throw new RuntimeException("Task1 setResult error! task is completed!");
        }
        state = succeeded;
        result = t;
        isCompleted = true;
        notify();
    }

    public synchronized void setException(RuntimeException e) {
        if (state == ready) {
            throw new RuntimeException("Task1 setException error! task has not execute!");
        }
        if (state != pending) {
            throw new RuntimeException("Task1 setException error! task is completed!");
        }
        state = faulted;
        exception = e;
        isCompleted = true;
        notify();
    }

    /**
     * The value may be null; execute then returns null without running callbacks.
     */
    public static <A> Task1<A> fromResult(A value) {
        Task1<A> t = new Task1<>();
        t.state = succeeded;
        t.isCompleted = true;
        t.result = value;
        return t;
    }

    public static <A> Task1<A> fromException(RuntimeException e) {
        Task1<A> t = new Task1<>();
        t.state = faulted;
        t.isCompleted = true;
        t.exception = e;
        return t;
    }

    public T execute() {
        if (!isCompleted) {
            try {
                synchronized (this) {
                    state = pending;
                    for (ExecuteCallback callback : executeCallback) {
                        callback.run();
                    }
                    // Emptying the list drops the callbacks once they have run.
                    executeCallback.clear();
                    // A callback may already have completed the task on this thread.
                    while (!isCompleted) {
                        wait();
                    }
                }
            } catch (Exception e) {
                // Wraps both an interrupted wait and anything a callback throws.
                throw new RuntimeException(e);
            }
        }
        switch (state) {
            case succeeded:
                // Repeated calls after completion return the same stored result.
                return result;
            default:
                throw exception;
        }
    }
}
