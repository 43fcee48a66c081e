/*
 * Client side of the demo: starts a Network, registers message ids 1 to 3 with the same classes
 * ServerTest uses, connects to port 20001 and then sends TestRpcMessage requests while quit stays
 * false. Each request runs on its own thread, which makes a blocking call and prints the
 * TestResponse with its rpcId. start joins that thread before returning.
 */
package bribevia;

import bribevia.network.Network;
import bribevia.network.Session;

public class ClientTest {
    public static boolean quit = false;
    private static Session session;

    public static void main(String[] args) {
        Network network = new Network();
        network.start();
        network.getMessageMgr().registerMessage((short) 1, TestMessage.class);
        network.getMessageMgr().registerMessage((short) 2, TestRpcMessage.class);
        network.getMessageMgr().registerMessage((short) 3, TestResponse.class);
        System.out.println("开始连接服务器...");
        // A null session from execute is treated as a failed connection, and main returns.
        session = network.createSessionAsync("127.0.0.2", 20001).execute();
        if (session == null) {
            System.out.println("连接失败！");
            return;
        }
        System.out.println("连接成功！");
        session.registerErrorCallback(new Session.ErrorCallback() {
            @Override
            public void run(Session session, Exception e) {
                System.out.println("error: " + e);
            }
        });

        while (!quit) {
            start();

        }
        try {
            System.in.read();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                TestRpcMessage message = new TestRpcMessage();
                message.info = "你好";
                // The cast assumes the reply to a TestRpcMessage is a TestResponse.
                TestResponse resp = (TestResponse) session.call(message).execute();
                System.out.println("收到响应rpcId=" + resp.rpcId + "  result=" + resp.result);
            }
        });
        thread.start();
        try {
            // One call at a time: the loop starts the next call once this reply is printed.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
