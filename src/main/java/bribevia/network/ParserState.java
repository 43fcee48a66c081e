/*
 * Stages of a frame scan in PacketParser, in wire order.
 */
package bribevia.network;

public enum ParserState {
	PacketHead,
	PacketSize,
	PacketBody,
	PacketTail
}
