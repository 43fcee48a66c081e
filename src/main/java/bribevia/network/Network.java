/*
 * Turns the NetChannels of a NetService into Session objects and holds the message components they
 * share. start picks server mode when an endpoint was given, wrapping each accepted channel in a
 * started Session. Otherwise it picks client mode, where sessions come from createSession or
 * createSessionAsync. Sessions are kept by id in a concurrent map and leave it through remove. The
 * MessageMgr, packer and dispatcher can be replaced only before start and read only after it, and
 * start fills any left unset with defaults.
 */
package bribevia.network;

import bribevia.common.IDispose;
import bribevia.common.Task1;

import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public class Network implements IDispose {
	private final String TAG = "Network";
	private boolean isDisposed;
	private InetSocketAddress endPoint;
	private NetService service;
	private final ConcurrentHashMap<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private boolean isStarted;

	private final LinkedList<AcceptCallback> acceptCallback = new LinkedList<AcceptCallback>();
	private final LinkedList<ConnectCallback> connectCallback = new LinkedList<ConnectCallback>();
	private MessageMgr messageMgr;
	private IMessagePacker messagePacker;
	private MessageDispatcher messageDispatcher;

	public interface AcceptCallback {
		void run(Session session);
	}

	public interface ConnectCallback {
		void run(Session session, Exception exception);
	}

	public Network(String ip, int port) {
		this(new InetSocketAddress(ip, port));
	}

	public Network(InetSocketAddress endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * No endpoint is set, so start will run in client mode.
	 */
	public Network() {

	}

	public void registerConnectCallback(ConnectCallback callback) {
		if (connectCallback.contains(callback))
			throw new RuntimeException("connectCallback 重复注册");

		connectCallback.offer(callback);
	}

	public boolean unregisterConnectCallback(ConnectCallback callback) {
		return connectCallback.remove(callback);
	}

	public void registerAcceptCallback(AcceptCallback callback) {
		if (acceptCallback.contains(callback))
			throw new RuntimeException("acceptCallback 重复注册");

		acceptCallback.offer(callback);
	}

	public boolean unregisterAcceptCallback(AcceptCallback callback) {
		return acceptCallback.remove(callback);
	}

	/**
	 * Defaults are made only for components not set earlier, so setters called before start take
	 * effect.
	 */
	public void start() {
		isDisposed = false;
		if (messageMgr == null)
			messageMgr = new MessageMgr();
		if (messageDispatcher == null)
			messageDispatcher = new MessageDispatcher(this);
		if (messagePacker == null)
			messagePacker = new MessagePacker();
		if (endPoint != null)
			startServer();
		else
			startClient();
		isStarted = true;
	}

	private void startServer() {
		service = new NetService(endPoint);
		service.registerAcceptCallback(new NetService.AcceptCallback() {
			public void run(NetChannel channel) {
				// Each accepted channel becomes a Session stored under its id and started before
				// the accept callbacks see it.
				Session session = new Session(Network.this, channel);
				sessions.put(session.getId(), session);
				session.start();
				for (AcceptCallback c : acceptCallback)
					c.run(session);
			}
		});
	}

	private void startClient() {
		service = new NetService();
	}
	
	public void setMessageMgr(MessageMgr messageMgr) {
		if (isStarted)
			throw new RuntimeException("setMessageMgr fail! Network is already started.");
		this.messageMgr = messageMgr;
	}
	
	public MessageMgr getMessageMgr() {
		if (!isStarted)
			throw new RuntimeException("getMessageMgr fail! Network has not been started yet.");
		return messageMgr;
	}
	
	public void setMessagePacker(IMessagePacker messagePacker) {
		if (isStarted)
			throw new RuntimeException("setMessagePacker fail! Network is already started.");
		this.messagePacker = messagePacker;
	}
	
	public IMessagePacker getMessagePacker() {
		if (!isStarted)
			throw new RuntimeException("getMessagePacker fail! Network has not been started yet.");
		return messagePacker;
	}
	
	public void setMessageDispacher(MessageDispatcher messageDispatcher) {
		if (isStarted)
			throw new RuntimeException("setMessageDispacher fail! Network is already started.");
		this.messageDispatcher = messageDispatcher;
	}
	
	public MessageDispatcher getMessageDispatcher() {
		if (!isStarted)
			throw new RuntimeException("getMessageDispatcher fail! Network has not been started yet.");
		return messageDispatcher;
	}
	
	/**
	 * start must have run first, since service is created there. The connect callback is attached
	 * before session.start, so the connect outcome reaches this Network's connect callbacks.
	 */
	public Session createSession(String ip, int port) {
		NetChannel channel = service.connectChannel(ip, port);
		Session session = new Session(this, channel);
		sessions.put(session.getId(), session);
		session.registerConnectCallback(new Session.ConnectCallback() {
			public void run(Session session, Exception exception) {
				for (ConnectCallback c : connectCallback)
					c.run(session, exception);
			}
		});
		session.start();
		return session;
	}

	/**
	 * The returned task completes with the session when the connect succeeds and with null when it
	 * fails. In both cases the connect callbacks run before the result is set.
	 */
	public Task1<Session> createSessionAsync(String ip, int port) {
		Task1<Session> task = new Task1<Session>();
		NetChannel channel = service.connectChannel(ip, port);
		Session session = new Session(this, channel);
		sessions.put(session.getId(), session);
		session.registerConnectCallback(new Session.ConnectCallback() {
			public void run(Session session, Exception exception) {
				for (ConnectCallback c : connectCallback)
					c.run(session, exception);
				task.setResult(exception == null ? session : null);
			}
		});
		// Started from execute(), so the connect result cannot arrive before the task is pending.
		task.registerExecuteCallback(new Task1.ExecuteCallback() {
			public void run() {
				session.start();
			}
		});
		return task;
	}

	/**
	 * Session.dispose calls back into this method. If disposal began here, the nested call finds
	 * the id already gone. If it began in Session.dispose, the session is found, but its
	 * isDisposed flag makes the nested dispose return at once.
	 */
	public void remove(int sessionId) {
		Session session = sessions.remove(sessionId);
		if (session != null)
			session.dispose();
	}

	public void dispose() {
		if (isDisposed)
			return;
		isDisposed = true;
		// ConcurrentHashMap iteration tolerates each session removing itself from the map during
		// its dispose.
		for (Session s : sessions.values())
			s.dispose();
		sessions.clear();
		connectCallback.clear();
		service.dispose();
	}
}
