package bribevia.common;

import org.junit.Test;

import static org.junit.Assert.*;

public class TaskTest {
    private static void later(Runnable action) {
        new Thread(action).start();
    }

    private static void assertThrows(Runnable action) {
        try {
            action.run();
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test(timeout = 5000)
    public void executeRunsCallbacksThenWaitsForAnotherThread() {
        final Task1<String> task = new Task1<String>();
        assertThrows(() -> task.setResult("early"));
        task.registerExecuteCallback(() -> later(() -> task.setResult("done")));
        assertEquals("done", task.execute());
        assertTrue(task.isCompleted());
        assertThrows(() -> task.setResult("again"));

        final Task plain = new Task();
        final RuntimeException failure = new RuntimeException("boom");
        plain.registerExecuteCallback(() -> later(() -> plain.setException(failure)));
        try {
            plain.execute();
            fail();
        } catch (RuntimeException e) {
            assertSame(failure, e);
        }
        assertThrows(() -> plain.setResult());
    }

    @Test
    public void fromResultAndFromExceptionAreCompleteAlready() {
        assertEquals("v", Task1.fromResult("v").execute());
        Task.fromResult().execute();
        RuntimeException failure = new RuntimeException("boom");
        try {
            Task1.fromException(failure).execute();
            fail();
        } catch (RuntimeException e) {
            assertSame(failure, e);
        }
        assertThrows(() -> Task.fromException(failure).execute());
    }
}
