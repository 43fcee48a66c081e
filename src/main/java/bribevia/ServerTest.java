/*
 * Server side of the demo: listens on all interfaces at port 20001, logs accepted connections,
 * registers the same message ids as ClientTest and hands the @MessageHandler methods of this class
 * to the dispatcher. It runs until standard input yields a byte or ends, then disposes the
 * network. Thread ids are printed to show which thread runs startup, accepts and handlers.
 */
package bribevia;

import bribevia.network.MessageHandler;
import bribevia.network.Network;
import bribevia.network.Session;

public class ServerTest {
    public static void main(String[] args) {
        System.out.println("Thread: " + Thread.currentThread().getId());
        Network network = new Network("0.0.0.0", 20001);
        network.registerAcceptCallback(new Network.AcceptCallback() {
            @Override
            public void run(Session session) {
                System.out.println("新的连接： " + Thread.currentThread().getId());
            }
        });
        network.start();
        network.getMessageMgr().registerMessage((short) 1, TestMessage.class);
        network.getMessageMgr().registerMessage((short) 2, TestRpcMessage.class);
        network.getMessageMgr().registerMessage((short) 3, TestResponse.class);
        network.getMessageDispatcher().registerHandlers(ServerTest.class);
        System.out.println("服务端已启动");
        try {
            System.in.read();
        } catch (Exception e) {
            e.printStackTrace();
        }
        network.dispose();
    }

    @MessageHandler()
    public static void testMessageHandler(Session session, TestMessage data) {
        System.out.println("testMessageHandler： " + data.message + "Thread: " + Thread.currentThread().getId());
    }

    @MessageHandler()
    public static void testRpcMessage(Session session, TestRpcMessage data) {
        System.out.println("收到请求rpcId=" + data.rpcId + "  info=" + data.info);
        TestResponse resp = new TestResponse();
        // Copying rpcId lets the client tie this response to its request; it is the id the client
        // prints.
        resp.rpcId = data.rpcId;
        resp.result = "hello";
        session.send(resp);
    }
}
