/*
 * Starts a loopback server and client Network for every test, both mapping opcodes 1 to 4 to the
 * same classes so each can decode the other's frames. Handlers report through the static seen
 * queue, and waits use a five-second poll so a missing event gives null and a failed assertion
 * rather than a hang.
 */
package bribevia.network;

import bribevia.TestMessage;
import bribevia.TestResponse;
import bribevia.TestRpcMessage;
import com.alibaba.fastjson.JSON;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class NetworkTest {
	/**
	 * Static so static handler methods can reach it; cleared before every test.
	 */
	private static final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
	private int port;
	private Network server;
	private Network client;

	public static class Handlers {
		@MessageHandler
		public static void onStatic(Session session, TestMessage message) {
			seen.add("static " + message.message);
		}

		@MessageHandler
		public void onInstance(Session session, TestMessage message) {
			seen.add("instance " + message.message);
		}
	}

	/** Answers info "error" with an ErrorResponse, "silent" with nothing (noted in seen), else with info + "!". */
	public static class Echo extends AMRpcHandler<TestRpcMessage, TestResponse> {
		/**
		 * error replies with an ErrorResponse carrying the request's rpcId so the call fails;
		 * silent never replies, leaving the caller waiting; otherwise reply.run sends the filled
		 * response.
		 */
		public void run(Session session, TestRpcMessage request, TestResponse response, Reply reply) {
			if ("error".equals(request.info)) {
				ErrorResponse error = new ErrorResponse();
				error.rpcId = request.rpcId;
				session.send(error);
			} else if ("silent".equals(request.info)) {
				seen.add("silent");
			} else {
				response.result = request.info + "!";
				reply.run();
			}
		}
	}

	private static Network start(Network network) {
		network.start();
		network.getMessageMgr().registerMessage((short) 1, TestMessage.class);
		network.getMessageMgr().registerMessage((short) 2, TestRpcMessage.class);
		network.getMessageMgr().registerMessage((short) 3, TestResponse.class);
		network.getMessageMgr().registerMessage((short) 4, ErrorResponse.class);
		return network;
	}

	@Before
	public void startBoth() throws Exception {
		seen.clear();
		port = freePort();
		// Only the server is built with the address and port the client dials, and only it gets
		// Echo.
		server = start(new Network("127.0.0.1", port));
		server.getMessageDispatcher().registerHandler(new Echo());
		client = start(new Network());
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system choose a free loopback port, released again when the socket
		// closes.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return free.getLocalPort();
		}
	}

	@After
	public void disposeBoth() {
		client.dispose();
		server.dispose();
	}

	private Session connect() {
		// Blocks until connected, or yields null when nothing listens.
		return client.createSessionAsync("127.0.0.1", port).execute();
	}

	private static TestRpcMessage request(String info) {
		TestRpcMessage request = new TestRpcMessage();
		request.info = info;
		return request;
	}

	private static String poll(BlockingQueue<String> queue) throws InterruptedException {
		return queue.poll(5, TimeUnit.SECONDS);
	}

	@Test(timeout = 10000)
	public void sendRunsStaticInstanceAndTypedHandlers() throws Exception {
		MessageDispatcher dispatcher = server.getMessageDispatcher();
		// Static method by class, instance method by object, and an AMHandler typed by its generic
		// argument; one message must reach all three in any order, hence the set comparison.
		dispatcher.registerHandlers(Handlers.class);
		dispatcher.registerHandlers(new Handlers());
		dispatcher.registerHandler(new AMHandler<TestMessage>() {
			public void run(Session session, TestMessage message) {
				seen.add("typed " + message.message);
			}
		});
		TestMessage message = new TestMessage();
		message.message = "hi";
		connect().send(message);
		HashSet<String> got = new HashSet<String>(Arrays.asList(poll(seen), poll(seen), poll(seen)));
		assertEquals(new HashSet<String>(Arrays.asList("static hi", "instance hi", "typed hi")), got);
	}

	@Test(timeout = 10000)
	public void callReturnsTheMatchingResponseOrThrowsOnError() {
		Session session = connect();
		// Each of two calls on one session must get the response with its own rpcId.
		for (String info : new String[] { "a", "b" }) {
			TestRpcMessage request = request(info);
			TestResponse response = (TestResponse) session.call(request).execute();
			assertEquals(request.rpcId, response.rpcId);
			assertEquals(info + "!", response.result);
		}
		assertThrows(RuntimeException.class, () -> session.call(request("error")).execute());
	}

	@Test(timeout = 10000)
	public void callbacksRunOnAcceptConnectAndFailedConnect() throws Exception {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		server.registerAcceptCallback(s -> events.add("accept"));
		client.registerConnectCallback((s, e) -> events.add("connect " + e));
		// Accept and connect fire on different sides in no fixed order; a successful connect
		// passes a null exception.
		Session session = client.createSession("127.0.0.1", port);
		assertEquals(new HashSet<String>(Arrays.asList("accept", "connect null")),
				new HashSet<String>(Arrays.asList(poll(events), poll(events))));
		// Removing the session by id disposes it.
		client.remove(session.getId());
		assertTrue(session.isDisposed());

		// A closed acceptor may still take connections until its accept thread wakes, so the
		// failed connect goes to a port where nothing listens.
		port = freePort();
		assertNull(connect());
		assertTrue(poll(events).startsWith("connect java.net.ConnectException"));
	}

	@Test(timeout = 10000)
	public void peerCloseDisposesOnlyItsSession() throws Exception {
		final BlockingQueue<Session> accepted = new LinkedBlockingQueue<Session>();
		server.registerAcceptCallback(s -> accepted.add(s));
		Session a = connect();
		// Taking the next accepted session after each connect pairs serverA with a and serverB
		// with b.
		Session serverA = accepted.poll(5, TimeUnit.SECONDS);
		final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();
		serverA.registerErrorCallback((s, e) -> errors.add("error"));
		Session b = connect();
		Session serverB = accepted.poll(5, TimeUnit.SECONDS);

		// Closing a raises the error callback on its server pair, which is disposed within about a
		// second, 50 polls of 20 ms, while b's pair keeps answering.
		a.dispose();
		assertEquals("error", poll(errors));
		for (int i = 0; i < 50 && !serverA.isDisposed(); i++) {
			Thread.sleep(20);
		}
		assertTrue(serverA.isDisposed());
		assertFalse(serverB.isDisposed());
		assertEquals("b!", ((TestResponse) b.call(request("b")).execute()).result);
	}

	@Test(timeout = 10000)
	public void disposeClosesEverySessionAndFailsWaitingCalls() throws Exception {
		final Session a = connect();
		Session b = connect();
		final BlockingQueue<String> outcome = new LinkedBlockingQueue<String>();
		// The silent request gets no reply, so this call blocks; seen confirms the server got it
		// before dispose.
		new Thread(() -> {
			try {
				a.call(request("silent")).execute();
				outcome.add("answered");
			} catch (RuntimeException e) {
				outcome.add("failed");
			}
		}).start();
		assertEquals("silent", poll(seen));
		// Disposal must close both sessions and make the pending call throw instead of waiting.
		client.dispose();
		assertTrue(a.isDisposed() && b.isDisposed());
		assertEquals("failed", poll(outcome));
	}

	@Test(timeout = 10000)
	public void wireFrameIsHeadLengthOpCodeJsonTail() throws Exception {
		try (Socket raw = new Socket("127.0.0.1", port)) {
			byte[] json = "{\"info\":\"x\",\"rpcId\":7}".getBytes(StandardCharsets.UTF_8);
			// Example: 22 JSON bytes plus two opcode bytes give size 24, sent as four
			// little-endian length bytes after head 3, then opcode 2 low byte first, the JSON and
			// tail 5; one length byte suffices while size stays below 256.
			int size = json.length + 2;
			OutputStream out = raw.getOutputStream();
			out.write(new byte[] { 3, (byte) size, 0, 0, 0, 2, 0 });
			out.write(json);
			out.write(5);

			// The reply has the same layout, its body starting with opcode 3 and JSON echoing
			// rpcId 7 with result x!.
			DataInputStream in = new DataInputStream(raw.getInputStream());
			assertEquals(3, in.read());
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] body = new byte[(length[0] & 255) | (length[1] & 255) << 8 | (length[2] & 255) << 16 | length[3] << 24];
			in.readFully(body);
			assertEquals(5, in.read());
			assertEquals(3, body[0] | body[1] << 8);
			TestResponse response = JSON.parseObject(new String(body, 2, body.length - 2, StandardCharsets.UTF_8), TestResponse.class);
			assertEquals(7, response.rpcId);
			assertEquals("x!", response.result);
		}
	}
}
