/*
 * Checks CircularBuffer storage and PacketParser framing; frame builds head byte 3, a four-byte
 * little-endian body length, the body and a tail byte, with tail 5 accepted and 9 not.
 */
package bribevia.network;

import org.junit.Test;

import static org.junit.Assert.*;

public class BufferTest {
	private static byte[] bytes(int count, int seed) {
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++) {
			// The cast keeps the low eight bits, so values wrap.
			data[i] = (byte) (i * 7 + seed);
		}
		return data;
	}

	@Test
	public void bufferKeepsBytesAcrossChunks() {
		CircularBuffer buffer = new CircularBuffer();
		byte[] data = bytes(3000, 1);
		buffer.write(data, 0, 1024);
		// The data spans the 1024 mark; peekInt at 1022 reads bytes 1022 to 1025 little-endian.
		buffer.write(data, 1024, 1976);
		assertEquals(3000, buffer.length());
		assertEquals((data[1022] & 255) | (data[1023] & 255) << 8 | (data[1024] & 255) << 16 | data[1025] << 24, buffer.peekInt(1022));
		assertArrayEquals(data, buffer.toByteArray());

		// Skipping 1000 and moving 1500 into copy leaves 500, so a 600-byte read returns 500.
		buffer.setFirstIndexByOffset(1000);
		CircularBuffer copy = new CircularBuffer();
		buffer.read(copy, 1500);
		byte[] head = new byte[1500];
		System.arraycopy(data, 1000, head, 0, 1500);
		assertArrayEquals(head, copy.toByteArray());
		assertEquals(500, buffer.length());
		assertEquals(500, buffer.read(new byte[600], 0, 600));
		assertEquals(0, buffer.length());

		buffer.write((short) 0x1234);
		assertEquals(0x1234, buffer.readShort());
		buffer.write(-2);
		assertEquals(-2, buffer.readInt());
		// With one byte stored, reading a short, skipping two or reading 1501 all throw.
		buffer.write((byte) 1);
		assertThrows(RuntimeException.class, () -> buffer.readShort());
		assertThrows(RuntimeException.class, () -> buffer.setFirstIndexByOffset(2));
		assertThrows(RuntimeException.class, () -> buffer.read(copy, 1501));
	}

	private static byte[] frame(byte[] body, int tail) {
		byte[] frame = new byte[body.length + 6];
		frame[0] = 3;
		// Example: a 10-byte body gives 16 bytes, 3,10,0,0,0, then the body and the tail.
		frame[1] = (byte) body.length;
		frame[2] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, frame, 5, body.length);
		frame[frame.length - 1] = (byte) tail;
		return frame;
	}

	private static byte[] next(PacketParser parser) throws Exception {
		assertTrue(parser.parse());
		CircularBuffer packet = new CircularBuffer();
		parser.getPacket(packet);
		return packet.toByteArray();
	}

	@Test
	public void parserFindsSplitJoinedAndResyncedFrames() throws Exception {
		CircularBuffer recv = new CircularBuffer();
		PacketParser parser = new PacketParser(recv);
		byte[] small = bytes(10, 4);
		byte[] large = bytes(1500, 2);

		byte[] first = frame(small, 5);
		// Seven bytes are the header plus two body bytes, so there is no frame yet.
		recv.write(first, 0, 7);
		assertFalse(parser.parse());
		recv.write(first, 7, first.length - 7);
		assertArrayEquals(small, next(parser));

		// The parser must skip the tail-9 frame, return the large and small frames in order and
		// leave recv empty.
		byte[] bad = frame(small, 9);
		recv.write(bad, 0, bad.length);
		byte[] joined = frame(large, 5);
		recv.write(joined, 0, joined.length);
		recv.write(first, 0, first.length);
		assertArrayEquals(large, next(parser));
		assertArrayEquals(small, next(parser));
		assertFalse(parser.parse());
		assertEquals(0, recv.length());
	}
}
