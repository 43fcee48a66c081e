/*
 * Accepts and tracks TCP connections as NetChannel objects keyed by channel id. Given an endpoint,
 * the constructor binds a ServerSocket and starts a background thread. That thread wraps each
 * accepted socket in a NetChannel, stores it and hands it to the accept callbacks. connectChannel
 * adds outgoing channels to the same map and relays their connect outcome to the connect
 * callbacks. dispose disposes all channels, clears both callback lists and closes the server
 * socket, which ends the accept loop.
 */
package bribevia.network;

import bribevia.common.IDispose;
import bribevia.common.Log;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;

public class NetService implements IDispose {
	private final String TAG = "NetService";
	private boolean isDisposed;
	private final HashMap<Integer, NetChannel> channels = new HashMap<Integer, NetChannel>();
	private ServerSocket acceptor;
	private final LinkedList<AcceptCallback> acceptCallback = new LinkedList<AcceptCallback>();
	private final LinkedList<ConnectCallback> connectCallback = new LinkedList<ConnectCallback>();

	public interface AcceptCallback {
		void run(NetChannel channel);
	}

	public interface ConnectCallback {
		void run(NetChannel channel, Exception exception);
	}

	/**
	 * Bind failures are logged and rethrown as a RuntimeException carrying the cause, so no
	 * service is returned without a listening socket.
	 */
	public NetService(InetSocketAddress endPoint) {
		isDisposed = false;
		try {
			this.acceptor = new ServerSocket();
			this.acceptor.bind(endPoint);
			acceptAsync();
		} catch (Exception ex) {
			Log.e(TAG, "NetService: 启动服务失败");
			ex.printStackTrace();
			throw new RuntimeException("NetService failed! " + ex, ex);
		}
	}

	/**
	 * Client-only form: no acceptor exists, so channels come only from connectChannel.
	 */
	public NetService() {
		isDisposed = false;
	}

	public void registerAcceptCallback(AcceptCallback callback) {
		// Duplicates are found with contains, which compares with equals, so registering the same
		// instance twice throws.
		if (acceptCallback.contains(callback))
			throw new RuntimeException("acceptCallback 重复注册");

		acceptCallback.offer(callback);
	}

	public boolean unregisterAcceptCallback(AcceptCallback callback) {
		return acceptCallback.remove(callback);
	}

	public void registerConnectCallback(ConnectCallback callback) {
		if (connectCallback.contains(callback))
			throw new RuntimeException("connectCallback 重复注册");

		connectCallback.offer(callback);
	}

	public boolean unregisterConnectCallback(ConnectCallback callback) {
		return connectCallback.remove(callback);
	}

	private void acceptAsync() {
		new Thread(new Runnable() {
			public void run() {
				while (!isDisposed) {
					// Any exception here, including one thrown by a callback, is only logged and
					// the loop tries the next accept. After dispose closes the socket, accept
					// fails and the isDisposed check ends the loop.
					try {
						Socket socket = acceptor.accept();
						NetChannel channel = new NetChannel(socket, NetService.this);
						channels.put(channel.getId(), channel);
						for (AcceptCallback callback : acceptCallback)
							callback.run(channel);
					} catch (Exception e) {
						Log.e(TAG, "acceptAsync 尝试创建一个连接异常！");
					}
				}
			}
		}).start();
	}

	public NetChannel connectChannel(String ip, int port) {
		final NetChannel channel = new NetChannel(ip, port, this);
		channel.registerConnectCallback(new NetChannel.ConnectCallback() {
			public void run(NetChannel channel, Exception exception) {
				for (ConnectCallback c : connectCallback)
					c.run(channel, exception);
			}
		});
		channels.put(channel.getId(), channel);
		return channel;
	}

	/**
	 * Unknown ids are ignored; a found channel leaves the map before it is disposed.
	 */
	public void remove(int id) {
		NetChannel channel = channels.remove(id);
		if (channel != null)
			channel.dispose();
	}

	public void dispose() {
		if (isDisposed)
			return;
		isDisposed = true;
		// Iterating over a copied key array keeps the loop valid even if disposing a channel
		// changes the map; the null check skips entries already gone.
		for (Integer i : channels.keySet().toArray(new Integer[0])) {
			NetChannel c = channels.get(i);
			if (c != null)
				c.dispose();
		}
		channels.clear();
		acceptCallback.clear();
		connectCallback.clear();
		try {
			if (acceptor != null) {
				acceptor.close();
				acceptor = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "dispose: ", ex);
		}
	}
}
