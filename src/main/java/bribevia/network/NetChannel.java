/*
 * Wraps one TCP connection, either accepted by a server or opened by a client. start connects on a
 * pool thread when needed, then runs a receive loop that fills recvBuffer and lets PacketParser
 * cut out packets. Each packet is copied into a pooled buffer and delivered to read callbacks on
 * another pool thread. send frames a body with a head flag, a four-byte little-endian length and a
 * tail flag. Failures go to the error callbacks, and dispose detaches callbacks, stops the pool,
 * removes the channel from its service and closes the socket.
 */
package bribevia.network;

import bribevia.common.IDispose;
import bribevia.common.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetChannel implements IDispose {

	private final String TAG = "NetChannel";
	
	/**
	 * Taken from a static counter starting at 0; dispose uses it as the key in service.remove.
	 */
	private int id;
	private static int idGenerator;
	
	/**
	 * Written by the receive thread and read by packetParser, which wraps this same buffer.
	 */
	private CircularBuffer recvBuffer = new CircularBuffer();
	private PacketParser packetParser;
	
	private Socket socket;
	private boolean isConnected;
	/**
	 * Prevents start from launching a second receive loop on the same socket.
	 */
	private boolean isRecving;
	
	private RemoteAddress remoteAddress;
	
	private boolean isDisposed;
	
	private NetService service;
	
	/**
	 * Connect, the receive loop and every packet delivery run as tasks here, so callbacks for
	 * successive packets may run at the same time on different threads.
	 */
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	
	private final LinkedList<ErrorCallback> errorCallback = new LinkedList<ErrorCallback>();
	private final LinkedList<ReadCallback> readCallback = new LinkedList<ReadCallback>();
	private final LinkedList<ConnectCallback> connectCallback = new LinkedList<ConnectCallback>();

	//由于packetParser.parse是一个同步的过程，运行完该函数后，就表示数据已经完全处理了，所有可以加一个缓存池。
	private final ConcurrentLinkedQueue<CircularBuffer> packetBufferCache = new ConcurrentLinkedQueue<CircularBuffer>();
	
	/** 供服务端使用 */
	public NetChannel(Socket socket, NetService service) {
		// The socket is already connected; a failure to set TCP_NODELAY is printed and otherwise
		// ignored.
		this.service = service;
		this.id = idGenerator++;
		
		this.socket = socket;

		try {
			this.socket.setTcpNoDelay(true) ;
		} catch (SocketException e) {
			e.printStackTrace() ;
		}
		
		packetParser = new PacketParser(recvBuffer);
		
		this.remoteAddress = new RemoteAddress(socket.getInetAddress().getHostAddress(), socket.getPort());
		
		this.isConnected = true;
		this.isRecving = false;
		this.isDisposed = false;
	}
	
	/** 供客户端使用 */
	public NetChannel(String ip, int port, NetService service) {
		// The socket stays null until connect succeeds, so the address getters return null or 0
		// before then.
		this.service = service;
		this.id = idGenerator++;
		
		packetParser = new PacketParser(recvBuffer);
		
		this.remoteAddress = new RemoteAddress(ip, port);
				
		this.isConnected = false;
		this.isRecving = false;
		this.isDisposed = false;
	}

	/**
	 * Duplicates are detected with equals, and registering one throws.
	 */
	public void registerErrorCallback(ErrorCallback callback) {
		if (errorCallback.contains(callback)) {
			throw new RuntimeException("errorCallback \u91cd\u590d\u6ce8\u518c");
		}
		errorCallback.offer(callback);
	}
	
	public boolean unregisterErrorCallback(ErrorCallback callback) {
		return errorCallback.remove(callback);
	}
	
	public void registerReadCallback(ReadCallback callback) {
		if (readCallback.contains(callback)) {
			throw new RuntimeException("readCallback \u91cd\u590d\u6ce8\u518c");
		}
		readCallback.offer(callback);
	}
	
	public boolean unregisterReadCallback(ReadCallback callback) {
		return readCallback.remove(callback);
	}
	
	public void registerConnectCallback(ConnectCallback callback) {
		if (connectCallback.contains(callback)) {
			throw new RuntimeException("connectCallback \u91cd\u590d\u6ce8\u518c");
		}
		connectCallback.offer(callback);
	}
	
	public boolean unregisterConnectCallback(ConnectCallback callback) {
		return connectCallback.remove(callback);
	}
	
	public int getId() {
		return this.id;
	}

	public InetAddress getRemoteAddress() {
		if (socket == null) {
			return null;
		}
		return socket.getInetAddress();
	}
	
	public InetAddress getLocalAddress() {
		if (socket == null) {
			return null;
		}
		return socket.getLocalAddress();
	}
	
	public int getRemotePort() {
		if (socket == null) {
			return 0;
		}
		return socket.getPort();
	}
	
	public int getLocalPort() {
		if (socket == null) {
			return 0;
		}
		return socket.getLocalPort();
	}
	
	public boolean isDisposed() {
		return isDisposed;
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * On a client, the first call connects in the background; connect calls start again once
	 * connected, and that call begins receiving.
	 */
	public void start() {
		if (!isConnected) {
			connect(this.remoteAddress.ip, this.remoteAddress.port);
			
			return;
		}

		if (!isRecving) {
			isRecving = true;
			startRecv();
		}
	}

	/**
	 * On failure, connect callbacks get the exception and then error callbacks run; on success
	 * receiving starts before connect callbacks get null.
	 */
	private void connect(final String ip, final int port) {
        threadPool.execute(new Runnable() {
            public void run() {
				try {
					socket = new Socket(ip, port);
					socket.setTcpNoDelay(true) ;
				} catch (Exception e) {
					Log.e(TAG, "connect: ", e);
					//连接异常时，要回调给上层，否则无法知道connect结果
					for (Iterator<ConnectCallback> it = connectCallback.iterator(); it.hasNext();)
						it.next().run(NetChannel.this, e);
					//主动触发关闭事件
					onError(e);

					return;
				}

				isConnected = true;
				start();

				for (Iterator<ConnectCallback> it = connectCallback.iterator(); it.hasNext();)
					it.next().run(NetChannel.this, null);
            }
        });
    }
	
	private void startRecv() {
        threadPool.execute(new Runnable() {
            public void run() {
                try {
                    int count = 0;
                    int len = 0;
                    InputStream inStream = socket.getInputStream();

                    while (true) {
                        // Reads at most the free space left in the current chunk; with lastIndex
                        // 8000 in a chunk of 8192, up to 192 bytes are read.
                        count = recvBuffer.getChunkSize() - recvBuffer.getLastIndex();
                        len = inStream.read(recvBuffer.last(), recvBuffer.getLastIndex(), count);

                        // A return of -1 is end of stream; turning it into an exception sends a
                        // peer close through onError.
                        if (len == -1) {
                            throw new RuntimeException("startRecv failed! connection closed by peer");
                        }

                        // Advances the write index by the bytes just read so the parser sees them.
                        recvBuffer.setLastIndexByOffset(len);

                        // Parsing runs on the receive thread before the next read.
                        recvCompleted();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "startRecv: \u63a5\u6536\u6570\u636e\u5f02\u5e38\uff01", e);

                    onError(e);
                }
            }
        });
    }
	
	/**
	 * Extracts every complete packet now in the buffer; parse returns false when no full packet
	 * remains. A parse exception reports an error and ends only this batch, and the receive loop
	 * keeps reading.
	 */
	private void recvCompleted() {
		while (true) {
			try {
				if (!packetParser.parse()) {
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "packetParser.parse: ", e);
				onError(e);
				return;
			}
			
			// Reuses a packet buffer returned by an earlier delivery.
			CircularBuffer cb = packetBufferCache.poll();
			if (cb == null) {
				cb = new CircularBuffer();
			}
			
			packetParser.getPacket(cb);
			
			onRead(cb);
		}
	}

	/**
	 * 收到数据时处理
	 */
	private void onRead(final CircularBuffer buffer) {
        // After the callbacks finish, the buffer is flushed and pooled, so a callback must not
        // keep it.
        threadPool.execute(new Runnable() {
            public void run() {
                for (Iterator<ReadCallback> it = readCallback.iterator(); it.hasNext();)
                    it.next().run(buffer);

                buffer.flush();
                packetBufferCache.offer(buffer);
            }
        });
    }
	
	/**
	 * Synchronized so frames from concurrent senders do not interleave. write(int) emits only the
	 * low byte, so a length of 300 goes out as 44, 1, 0, 0. With no socket yet, the resulting
	 * exception goes to onError.
	 */
	public synchronized void send(CircularBuffer stream) {
		if (this.isDisposed) {
			throw new RuntimeException("NetChannel send error! net channel is disposed!");
		}
		
		try {
			OutputStream outStream = socket.getOutputStream();
			// 包头标记
			outStream.write(packetParser.headFlag);
			int size = stream.length();
			outStream.write(size);
			outStream.write(size>>8);
			outStream.write(size>>16);
			outStream.write(size>>24);
			outStream.write(stream.toByteArray());
			// 包尾标记
			outStream.write(packetParser.tailFlag);
		} catch (Exception e) {
			Log.e(TAG, "send: ", e);
			onError(e);
		}
	}
	
	/**
	 * Callbacks run on whichever thread hit the error.
	 */
	private void onError(Exception e) {
		Iterator<ErrorCallback> it = errorCallback.iterator();
		while (it.hasNext()) {
			it.next().run(this, e);
		}
	}
	
	@Override
	public void dispose() {
		if (this.isDisposed) {
			return;
		}

		// Clearing the callbacks before closing means the exception the receive thread gets from
		// the closed socket reaches no callback.
		this.isDisposed = true;
		this.isConnected = false;
		
		errorCallback.clear();
		readCallback.clear();
		connectCallback.clear();
		// shutdown lets queued and running tasks finish; the blocked read ends when the socket
		// closes.
		threadPool.shutdown();
		service.remove(this.id);
		
		// A client that never connected has no socket to close.
		if (this.socket == null) {
			return;
		}

		try {
			// Input is shut before output, then the socket is closed, even when a shutdown fails.
			// Any failure here is only logged.
			this.socket.shutdownInput();
			this.socket.shutdownOutput();
		} catch (Exception e) {
			Log.e(TAG, "dispose: ", e);
		} finally {
			try {
				this.socket.close();
			} catch (Exception e) {
				Log.e(TAG, "dispose: ", e);
			}
		}
	}

	public interface ErrorCallback {
		void run(NetChannel channel, Exception exception);
	}
	
	public interface ReadCallback {
		void run(CircularBuffer buffer);
	}
	
	/**
	 * The exception is null when the connection succeeded.
	 */
	public interface ConnectCallback {
		public void run(NetChannel channel, Exception exception);
	}
}
