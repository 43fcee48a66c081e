/*
 * Finds framed packets in a receive buffer step by step, resuming from the saved state each time
 * parse is called after more bytes arrive. Once parse returns true it keeps returning true without
 * reading until getPacket copies the body out and resets for the next frame.
 */
package bribevia.network;

// Frame layout: head flag, 4-byte body size, body, tail flag
public class PacketParser {
	public final byte headFlag='\3';
	public final byte tailFlag='\5';
	
	private CircularBuffer recvBuffer;
	private boolean isOk;
	private ParserState state; 
	private int packetSize;
	
	public PacketParser(CircularBuffer recvBuffer) {
		this.recvBuffer=recvBuffer;
		this.isOk=false;
		state=ParserState.PacketHead;
	}
	
	public boolean parse() throws Exception{
		if(isOk)
			return true;
		
		boolean finish = false;
		while(!finish) {
			switch(state) {
			// Bytes before a head flag are consumed and dropped, which resynchronises after a bad
			// frame.
			case PacketHead:
				if(recvBuffer.length()<1) {
					finish = true;
					break;
				}
				byte head = recvBuffer.readByte();
				if(head == headFlag)
					state = ParserState.PacketSize;
				break;
			case PacketSize:
				if(recvBuffer.length()<4) {
					finish = true;
					break;
				}
				// The size is peeked, not consumed, so later offsets count from the size field:
				// body at 4, tail at packetSize + 4. For size 10 the tail is at offset 14 and 15
				// bytes must be buffered.
				packetSize = recvBuffer.peekInt(0);
				// The upper bound keeps packetSize + 5 from overflowing; a rejected size resumes
				// head scanning at the size bytes.
				if(packetSize < 0 || packetSize > Integer.MAX_VALUE - 5) {
					state = ParserState.PacketHead;
					break;
				}
				state = ParserState.PacketBody;
				break;
			case PacketBody:
				if(recvBuffer.length() < packetSize + 4) {
					finish = true;
					break;
				}
				state=ParserState.PacketTail;
				break;
			case PacketTail:
				if(recvBuffer.length() < packetSize + 5) {
					finish = true;
					break;
				}
				byte b = recvBuffer.peekByte(packetSize + 4);
				if(b == tailFlag) {
					isOk = true;
					finish = true;
				}
				else {
					state = ParserState.PacketHead;
				}
				break;
			}
		}
		return isOk;
	}
	
	public boolean hasPacket() {
		return isOk;
	}
	
	/**
	 * Call only after parse returned true: it passes the 4 size bytes, copies packetSize body
	 * bytes into stream, then passes the tail byte.
	 */
	public void getPacket(CircularBuffer stream) {
		recvBuffer.setFirstIndexByOffset(4);
		recvBuffer.read(stream, packetSize);
		recvBuffer.setFirstIndexByOffset(1);
		state = ParserState.PacketHead;
		isOk = false;
	}
}
