/*
 * Pairs an IP text with a port; both final fields are set once in the constructor.
 */
package bribevia.network;

public class RemoteAddress {
	public final String ip;
	public final int port;

	public RemoteAddress(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
}
