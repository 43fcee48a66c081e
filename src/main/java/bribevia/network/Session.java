/*
 * Carries typed messages over one NetChannel for a started Network. Outgoing messages are written
 * as a 2-byte opCode from the MessageMgr followed by the packer's serialization, and incoming data
 * is decoded the same way. Responses are matched to pending call tasks by rpcId, and all other
 * messages go to the dispatcher. Channel errors notify the error callbacks and then remove the
 * session from its Network, and dispose fails every pending call before disposing the channel.
 */
package bribevia.network;

import bribevia.common.IDispose;
import bribevia.common.Log;
import bribevia.common.Task1;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public class Session implements IDispose {
	private final String TAG = "Session";
	private boolean isDisposed;
	private int id, rpcId;
	private NetChannel channel;
	private Network network;
	private final ConcurrentHashMap<Integer, RequestCallback> requestCallback = new ConcurrentHashMap<Integer, RequestCallback>();
	private final LinkedList<ErrorCallback> errorCallback = new LinkedList<ErrorCallback>();
	private final LinkedList<ConnectCallback> connectCallback = new LinkedList<ConnectCallback>();

	private interface RequestCallback {
		void run(AResponse response);
	}

	public interface ErrorCallback {
		void run(Session session, Exception exception);
	}

	public interface ConnectCallback {
		void run(Session session, Exception exception);
	}

	public Session(Network network, NetChannel channel) {
		isDisposed = false;
		// The channel id doubles as the session id, so one key names the connection in both the
		// Network and NetService maps.
		id = channel.getId();

		this.network = network;
		this.channel = channel;
		// onRead is a field initializer, so it is already set when the constructor body registers
		// it.
		channel.registerReadCallback(onRead);
		channel.registerErrorCallback(new NetChannel.ErrorCallback() {
			public void run(NetChannel channel, Exception exception) {
				for (ErrorCallback c : errorCallback)
					c.run(Session.this, exception);

				// Removing from the network disposes this session, which also fails pending calls
				// and disposes the channel.
				network.remove(id);
				Log.e(TAG, "信道发生异常，已关闭会话。", exception);
			}
		});
		channel.registerConnectCallback(new NetChannel.ConnectCallback() {
			public void run(NetChannel channel, Exception exception) {
				for (ConnectCallback c : connectCallback)
					c.run(Session.this, exception);
			}
		});
	}

	public void registerErrorCallback(ErrorCallback callback) {
		if (errorCallback.contains(callback))
			throw new RuntimeException("errorCallback 重复注册");

		errorCallback.offer(callback);
	}

	public boolean unregisterErrorCallback(ErrorCallback callback) {
		return errorCallback.remove(callback);
	}

	public void registerConnectCallback(ConnectCallback callback) {
		if (connectCallback.contains(callback))
			throw new RuntimeException("connectCallback 重复注册");

		connectCallback.offer(callback);
	}

	public boolean unregisterConnectCallback(ConnectCallback callback) {
		return connectCallback.remove(callback);
	}

	public int getId() {
		return id;
	}

	public InetAddress getRemoteAddress() {
		return channel.getRemoteAddress();
	}

	public InetAddress getLocalAddress() {
		return channel.getLocalAddress();
	}

	public int getRemotePort() {
		return channel.getRemotePort();
	}

	public int getLocalPort() {
		return channel.getLocalPort();
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public boolean isDisposed() {
		return isDisposed;
	}

	public void start() {
		if (isDisposed())
			throw new RuntimeException("start failed! session is disposed!");
		channel.start();
	}

	/**
	 * A disposed session logs and drops the message. A null message or any encoding or sending
	 * failure throws a RuntimeException, which includes the case where the network is not started
	 * and its getters throw.
	 */
	public synchronized void send(AMessage message) {
		if (isDisposed) {
			Log.e(TAG, "session send failed! session is disposed!");
			return;
		}
		if (message == null)
			throw new RuntimeException("session send error! message is null!");
		try {
			CircularBuffer stream = new CircularBuffer();
			short opCode = network.getMessageMgr().getOpCode(message.getClass());
			stream.write(opCode);
			network.getMessagePacker().SerializeTo(message, stream);
			channel.send(stream);
		} catch (Throwable ex) {
			throw new RuntimeException("session send error! " + ex);
		}
	}

	/**
	 * rpcId is incremented under the session lock, so successive calls get 1, 2, 3 and so on. The
	 * callback is stored before the deferred send, so a reply arriving right after sending finds
	 * it. An ErrorResponse fails the task, and a disposed session returns a task already holding
	 * null.
	 */
	public synchronized Task1<AResponse> call(ARequest message) {
		if (isDisposed) {
			Log.e(TAG, "session call error! session is disposed!");
			return Task1.fromResult(null);
		}
		final Task1<AResponse> task = new Task1<AResponse>();
		this.rpcId++;
		RequestCallback callback = new RequestCallback() {
			public void run(AResponse response) {
				if (response instanceof ErrorResponse) {
					task.setException(new RuntimeException("Session call error" + response.message));
					return;
				}
				task.setResult(response);
			}
		};
		message.rpcId = rpcId;
		requestCallback.put(rpcId, callback);
		task.registerExecuteCallback(new Task1.ExecuteCallback() {
			public void run() {
				send(message);
			}
		});
		return task;
	}

	private NetChannel.ReadCallback onRead = new NetChannel.ReadCallback() {
		public void run(CircularBuffer stream) {
			try {
				Session.this.run(stream);
			} catch (Exception ex) {
				throw new RuntimeException("Session解析数据包时发生异常：" + ex, ex);
			}
		}
	};

	private void run(CircularBuffer stream) throws Exception {
		// The opCode must be consumed first so the packer reads only the body.
		short opCode = stream.readShort();
		Class<?> clazz = network.getMessageMgr().getMessage(opCode);
		Object obj = network.getMessagePacker().DeserializeFrom(clazz, stream);
		if (!(obj instanceof AResponse)) {
			network.getMessageDispatcher().handle(this, opCode, obj);
			return;
		}
		AResponse response = (AResponse) obj;
		// Removing the entry makes each rpcId complete at most once; a response whose id has no
		// pending call is dropped.
		RequestCallback callback = requestCallback.remove(response.rpcId);
		if (callback != null)
			callback.run(response);
	}

	public void dispose() {
		if (isDisposed())
			return;
		// Setting the flag before network.remove makes the nested dispose call from Network.remove
		// return at once.
		isDisposed = true;
		network.remove(id);
		for (int key : requestCallback.keySet()) {
			// Each pending call receives an ErrorResponse, so its task fails instead of waiting
			// forever. A throwing callback is only logged, so the remaining calls still run.
			AResponse response = new ErrorResponse();
			response.message = "Session Dispose";
			response.rpcId = key;

			RequestCallback callback = requestCallback.get(key);
			try {
				callback.run(response);
			} catch (Exception ex) {
				Log.e(TAG, "dispose: ", ex);
			}
		}
		requestCallback.clear();
		errorCallback.clear();
		channel.dispose();
	}
}
