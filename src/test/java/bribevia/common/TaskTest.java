/*
 * Exercises Task and its result-carrying Task1: execute runs the registered callbacks and then
 * blocks until a result or an exception is set from any thread, and a task completes only once.
 */
package bribevia.common;

import org.junit.Test;

import static org.junit.Assert.*;

public class TaskTest {
    private static void later(Runnable action) {
        new Thread(action).start();
    }

    @Test(timeout = 5000)
    public void executeRunsCallbacksThenWaitsForAnotherThread() {
        final Task1<String> task = new Task1<String>();
        // Setting a result before execute throws, as does setting one on a completed task.
        assertThrows(RuntimeException.class, () -> task.setResult("early"));
        task.registerExecuteCallback(() -> later(() -> task.setResult("done")));
        assertEquals("done", task.execute());
        assertTrue(task.isCompleted());
        assertThrows(RuntimeException.class, () -> task.setResult("again"));

        final Task plain = new Task();
        final RuntimeException failure = new RuntimeException("boom");
        plain.registerExecuteCallback(() -> later(() -> plain.setException(failure)));
        // execute rethrows the very exception given to setException, and a failed task also
        // refuses a later result.
        assertSame(failure, assertThrows(RuntimeException.class, () -> plain.execute()));
        assertThrows(RuntimeException.class, () -> plain.setResult());

        // A callback that completes the task on the calling thread must not leave execute waiting.
        final Task1<String> now = new Task1<String>();
        now.registerExecuteCallback(() -> now.setResult("now"));
        assertEquals("now", now.execute());
        final Task failed = new Task();
        failed.registerExecuteCallback(() -> failed.setException(failure));
        assertSame(failure, assertThrows(RuntimeException.class, () -> failed.execute()));
    }

    @Test
    public void fromResultAndFromExceptionAreCompleteAlready() {
        // fromResult and fromException give tasks that are already complete, so execute returns or
        // throws at once.
        assertEquals("v", Task1.fromResult("v").execute());
        Task.fromResult().execute();
        RuntimeException failure = new RuntimeException("boom");
        assertSame(failure, assertThrows(RuntimeException.class, () -> Task1.fromException(failure).execute()));
        assertThrows(RuntimeException.class, () -> Task.fromException(failure).execute());
    }
}
