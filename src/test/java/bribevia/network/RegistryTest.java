/*
 * Checks MessageMgr lookups and MessageDispatcher registration and dispatch against a started
 * Network where only opcodes 1 and 2 are registered. The nested classes are handler owners: a
 * valid public one, a private one, one that throws, one whose first parameter is not Session and
 * one whose message type has no opcode; handled records calls and is cleared before each test.
 */
package bribevia.network;

import bribevia.TestMessage;
import bribevia.TestResponse;
import bribevia.TestRpcMessage;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class RegistryTest {
	private Network network;
	private MessageMgr mgr;
	private MessageDispatcher dispatcher;
	private static final ArrayList<String> handled = new ArrayList<String>();

	public static class Good {
		@MessageHandler
		public static void onMessage(Session session, TestMessage message) {
			handled.add(message.message);
		}
	}

	public static class Private {
		@MessageHandler
		private static void onMessage(Session session, TestMessage message) {
			handled.add("private");
		}
	}

	public static class Throwing {
		@MessageHandler
		public static void onMessage(Session session, TestMessage message) {
			throw new IllegalStateException("thrown");
		}
	}

	public static class WrongFirstParameter {
		@MessageHandler
		public static void onMessage(Object session, TestMessage message) {
		}
	}

	public static class UnknownType {
		@MessageHandler
		public static void onMessage(Session session, TestResponse message) {
		}
	}

	@Before
	public void startNetwork() {
		handled.clear();
		network = new Network();
		network.start();
		mgr = network.getMessageMgr();
		mgr.registerMessage((short) 1, TestMessage.class);
		mgr.registerMessage((short) 2, TestRpcMessage.class);
		dispatcher = network.getMessageDispatcher();
	}

	@Test
	public void messageMgrMapsOpCodeClassAndName() throws Exception {
		// Opcodes and classes resolve both ways, by class or by class name; reusing opcode 1 for
		// another class and looking up anything unregistered throw.
		assertEquals(2, mgr.getOpCode(TestRpcMessage.class));
		assertEquals(1, mgr.getOpCode(TestMessage.class.getName()));
		assertEquals(TestMessage.class, mgr.getMessage((short) 1));
		assertEquals(TestRpcMessage.class, mgr.getMessage(TestRpcMessage.class.getName()));
		assertTrue(mgr.createMessage((short) 1) instanceof TestMessage);
		assertThrows(RuntimeException.class, () -> mgr.registerMessage((short) 1, TestResponse.class));
		assertThrows(RuntimeException.class, () -> mgr.getOpCode(TestResponse.class));
		assertThrows(RuntimeException.class, () -> mgr.getMessage((short) 9));
		assertThrows(RuntimeException.class, () -> mgr.getMessage("none"));
	}

	@Test
	public void dispatcherRejectsBadSignaturesDuplicatesAndUnknownTypes() {
		// Both bad owners are rejected at registration; registering the same class or the same
		// object a second time also throws.
		assertThrows(RuntimeException.class, () -> dispatcher.registerHandlers(WrongFirstParameter.class));
		assertThrows(RuntimeException.class, () -> dispatcher.registerHandlers(UnknownType.class));
		dispatcher.registerHandlers(Good.class);
		assertThrows(RuntimeException.class, () -> dispatcher.registerHandlers(Good.class));
		Object owner = new NetworkTest.Handlers();
		dispatcher.registerHandlers(owner);
		assertThrows(RuntimeException.class, () -> dispatcher.registerHandlers(owner));
	}

	@Test
	public void handleRunsRegisteredHandlersUntilUnregistered() {
		// handle is called directly on a session built around a NetChannel, with no traffic on the
		// wire.
		Session session = new Session(network, new NetChannel("127.0.0.1", 1, null));
		TestMessage message = new TestMessage();
		message.message = "one";
		// With no handler for opcode 1, handle throws; after Good is unregistered it returns
		// quietly, leaving handled with one entry.
		assertThrows(RuntimeException.class, () -> dispatcher.handle(session, (short) 1, message));
		dispatcher.registerHandlers(Good.class);
		dispatcher.handle(session, (short) 1, message);
		dispatcher.unregisterHandlers(Good.class);
		dispatcher.handle(session, (short) 1, message);
		assertEquals(1, handled.size());
		// A private handler method is still invoked.
		dispatcher.registerHandlers(Private.class);
		dispatcher.handle(session, (short) 1, message);
		assertEquals("private", handled.get(1));
		dispatcher.registerHandlers(Throwing.class);
		// The handler's exception reaches the caller wrapped; walking the cause chain finds the
		// original message.
		Throwable e = assertThrows(RuntimeException.class, () -> dispatcher.handle(session, (short) 1, message));
		while (e.getCause() != null) {
			e = e.getCause();
		}
		assertEquals("thrown", e.getMessage());
	}
}
