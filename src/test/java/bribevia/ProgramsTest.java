/*
 * Runs the sample programs and checks what they print: each test sends System.out to a UTF-8
 * buffer and restores both standard streams afterwards. Progress is found by polling that buffer
 * for exact printed strings, so the checks break if those texts change.
 */
package bribevia;

import bribevia.network.Network;
import bribevia.network.Session;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

public class ProgramsTest {
    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void captureOut() throws Exception {
        // A subclass, so println locks the stream itself and a test can hold it.
        System.setOut(new PrintStream(out, true, "UTF-8") {});
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setIn(stdin);
    }

    private String out() throws Exception {
        return out.toString("UTF-8");
    }

    /**
     * Up to 100 polls of 100 ms, so a missing text fails after about ten seconds, showing the
     * whole output.
     */
    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 100 && !out().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue("no " + text + " in: " + out(), out().contains(text));
    }

    private static Thread run(final Runnable main) {
        Thread t = new Thread(main);
        t.start();
        return t;
    }

    @Test(timeout = 30000)
    public void serverAnswersClientUntilConsoleInput() throws Exception {
        final CountDownLatch enter = new CountDownLatch(1);
        // Every read waits for the latch and then returns a newline, never end of stream; an
        // interrupt gives -1.
        System.setIn(new InputStream() {
            public int read() {
                try {
                    enter.await();
                } catch (InterruptedException e) {
                    return -1;
                }
                return '\n';
            }
        });

        // No server is up yet, so the client reports a failed connection before main returns.
        ClientTest.main(new String[0]);
        assertTrue(out().contains("连接失败！"));

        Thread server = run(() -> ServerTest.main(new String[0]));
        waitFor("服务端已启动");

        // An in-process client checks the server directly: a one-way message, then an RPC whose
        // reply must carry the request's rpcId.
        Network network = new Network();
        network.start();
        network.getMessageMgr().registerMessage((short) 1, TestMessage.class);
        network.getMessageMgr().registerMessage((short) 2, TestRpcMessage.class);
        network.getMessageMgr().registerMessage((short) 3, TestResponse.class);
        Session session = network.createSessionAsync("127.0.0.1", 20001).execute();
        waitFor("新的连接");
        TestMessage message = new TestMessage();
        message.message = "ping";
        session.send(message);
        waitFor("testMessageHandler： ping");
        TestRpcMessage request = new TestRpcMessage();
        TestResponse response = (TestResponse) session.call(request).execute();
        assertEquals("hello", response.result);
        assertEquals(request.rpcId, response.rpcId);
        network.dispose();

        Thread client = run(() -> ClientTest.main(new String[0]));
        waitFor("连接成功！");
        waitFor("result=hello");
        // Holding the System.out lock below blocks every println, including the client's.
        int threads = Thread.activeCount();
        synchronized (System.out) {
            // The client cannot print its reply now, so it must not go on calling.
            Thread.sleep(1000);
            assertTrue(Thread.activeCount() < threads + 20);
        }
        // Stop the client loop, then release standard input so pending console reads return and
        // both programs can end.
        ClientTest.quit = true;
        Thread.sleep(500);
        enter.countDown();
        client.join(5000);
        server.join(5000);
        assertFalse(client.isAlive() || server.isAlive());
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences;
        // the failed first attempt adds none.
        assertEquals(2, out().split("新的连接", -1).length - 1);
    }

    @Test(timeout = 10000)
    public void programRunsTest2AfterTest1Completes() throws Exception {
        Program.main(new String[0]);
        waitFor("执行test2");
        // Lines starting with the step prefix are joined with '/', so test1 must print its
        // completion before test2 starts.
        StringBuilder lines = new StringBuilder();
        for (String line : out().split("\\R")) {
            if (line.startsWith("执行")) {
                lines.append(line).append('/');
            }
        }
        assertEquals("执行test1/执行test1  完成/执行test2/", lines.toString());
    }

    @Test
    public void toBeanGivesObjectArrayOrValueAndRejectsBadText() {
        // A JSON object, an array and a bare number give a JSONObject, a JSONArray and a boxed
        // Integer; truncated text throws.
        assertEquals(1, ((JSONObject) Program.toBean("{\"a\":1}")).getIntValue("a"));
        assertEquals(2, ((JSONArray) Program.toBean("[1,2]")).size());
        assertEquals(5, Program.toBean("5"));
        assertThrows(RuntimeException.class, () -> Program.toBean("{\"a\":"));
    }

    @Test
    public void aClassReportsTestMethodAndSerializes() throws Exception {
        AClass a = new AClass();
        // serialize prints its report to System.out, which the checks search for a parameter
        // count, a type list naming Session, a false value and the JSON of a name field.
        a.serialize(a);
        String text = out();
        assertTrue(text, text.contains("参数个数： 1"));
        assertTrue(text, text.contains("[class bribevia.network.Session]"));
        assertTrue(text, text.contains("： false"));
        assertTrue(text, text.contains("{\"name\":\"效力\"}"));
    }
}
