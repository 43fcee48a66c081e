/*
 * Growable FIFO byte queue built from fixed 1024-byte chunks. Bytes are written at lastIndex in
 * the last chunk and read from firstIndex in the first, so the readable length is (chunks - 1) *
 * 1024 + lastIndex - firstIndex. Chunks emptied by reads go to a cache and are reused by addLast.
 * Multi-byte values are little-endian: read and the readX methods consume bytes, while peek and
 * toByteArray copy them without moving firstIndex.
 */
package bribevia.network;

import java.util.LinkedList;

public final class CircularBuffer {

    private int chunkSize = 1024;
    private final LinkedList<byte[]> bufferQueue = new LinkedList<>();
    /**
     * Recycled chunks keep their old bytes; nothing clears them on reuse.
     */
    private final LinkedList<byte[]> bufferCache = new LinkedList<>();
    /**
     * Write position in lastBuffer; it may equal chunkSize, meaning the last chunk is full and the
     * next write appends a chunk.
     */
    private int lastIndex;
    /**
     * Read position in the first chunk; every update leaves it below chunkSize.
     */
    private int firstIndex;
    private byte[] lastBuffer;
    /**
     * Eight-byte scratch arrays for the fixed-size reads and writes.
     */
    private final byte[] readCache = new byte[8];
    private final byte[] writeCache = new byte[8];

    public CircularBuffer() {
        addLast();
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    /**
     * Skips offset readable bytes. Example: firstIndex 1000 and offset 100 give index 1100, so one
     * chunk is recycled and firstIndex becomes 76.
     */
    public synchronized void setFirstIndexByOffset(int offset) {
        if (offset < 0) {
            throw new RuntimeException("setFirstIndexByOffset offset不能小于0");
        }
        if (length() < offset) {
            throw new RuntimeException("setFirstIndexByOffset 偏移量超出可读范围");
        }
        int index = firstIndex + offset;
        int chunkCount = index / chunkSize;
        for (int i = 0; i < chunkCount; i++) {
            this.removeFirst();
        }
        firstIndex = index % chunkSize;
    }

    /**
     * Advances the write position, appending index / chunkSize chunks. Example: lastIndex 1000 and
     * offset 24 give 1024, so one new chunk is added and lastIndex becomes 0.
     */
    public synchronized void setLastIndexByOffset(int offset) {
        if (offset < 0) {
            throw new RuntimeException("setLastIndexByOffset offset不能小于0");
        }
        int index = lastIndex + offset;
        int chunkCount = index / chunkSize;
        for (int i = 0; i < chunkCount; i++) {
            this.addLast();
        }
        lastIndex = index % chunkSize;
    }

    public int length() {
        int c = 0;
        if (bufferQueue.size() == 0) {
            c = 0;
        } else {
            // Example: three chunks with firstIndex 200 and lastIndex 100 give 2 * 1024 + 100 -
            // 200 = 1948 bytes.
            c = (bufferQueue.size() - 1) * chunkSize + lastIndex - firstIndex;
        }
        if (c < 0) {
            throw new RuntimeException("CircularBuffer count < 0");
        }
        return c;
    }

    /**
     * Appends a cached chunk if there is one, else a new one, and makes it the write chunk without
     * touching lastIndex.
     */
    public synchronized void addLast() {
        byte[] buffer;
        if (bufferCache.size() > 0) {
            buffer = bufferCache.poll();
        } else {
            buffer = new byte[chunkSize];
        }

        bufferQueue.offer(buffer);
        lastBuffer = buffer;
    }

    /**
     * Moves the head chunk to the cache; does nothing when the queue is empty.
     */
    public synchronized void removeFirst() {
        byte[] buffer = bufferQueue.poll();
        if (buffer == null) {
            return;
        }
        bufferCache.offer(buffer);
    }

    public synchronized byte[] first() {
        if (bufferQueue.size() == 0) {
            this.addLast();
        }

        return bufferQueue.peek();
    }

    public synchronized byte[] last() {
        if (bufferQueue.size() == 0) {
            this.addLast();
        }

        return lastBuffer;
    }

    /**
     * Recycles every chunk and restarts with one empty chunk and both indices at 0.
     */
    public synchronized void flush() {
        while (bufferQueue.size() > 0) {
            removeFirst();
        }

        this.addLast();
        firstIndex = 0;
        lastIndex = 0;
    }

    /**
     * Moves count bytes into another buffer and consumes them here; throws if fewer bytes are
     * readable.
     */
    public synchronized void read(CircularBuffer buffer, int count) {
        if (this.length() < count) {
            throw new RuntimeException("read error! length() < count");
        }

        int alreadyCopyCount = 0;
        while (alreadyCopyCount < count) {
            int n = count - alreadyCopyCount;
            // The comparison is strict: when the rest of the chunk is exactly n bytes the else
            // branch runs, so the emptied chunk is recycled and firstIndex returns to 0.
            if (chunkSize - firstIndex > n) {
                buffer.write(this.first(), firstIndex, n);
                firstIndex += n;
                alreadyCopyCount += n;
            } else {
                buffer.write(this.first(), firstIndex, chunkSize - firstIndex);
                alreadyCopyCount += chunkSize - firstIndex;
                firstIndex = 0;
                removeFirst();
            }
        }
    }

    /**
     * If fewer than count bytes are readable, the tail of the array stays zero.
     */
    public synchronized byte[] read(int count) {
        byte[] bytes = new byte[count];
        this.read(bytes, 0, count);
        return bytes;
    }

    /**
     * Copies up to count bytes and returns how many were copied. Example: with 10 bytes readable
     * and count 16, it copies 10 and returns 10.
     */
    public synchronized int read(byte[] buffer, int offset, int count) {
        if (buffer.length < offset + count) {
            throw new RuntimeException("buffer.length < offset + count");
        }

        int length = this.length();
        if (length < count) {
            count = length;
        }

        int alreadyCopyCount = 0;
        while (alreadyCopyCount < count) {
            int n = count - alreadyCopyCount;
            if (chunkSize - firstIndex > n) {
                System.arraycopy(this.first(), firstIndex, buffer, alreadyCopyCount + offset, n);
                firstIndex += n;
                alreadyCopyCount += n;
            } else {
                System.arraycopy(this.first(), firstIndex, buffer, alreadyCopyCount + offset, chunkSize - firstIndex);
                alreadyCopyCount += chunkSize - firstIndex;
                firstIndex = 0;
                this.removeFirst();
            }
        }

        return count;
    }

    public synchronized byte readByte() {
        if (this.length() < 1) {
            throw new RuntimeException("readByte失败！length() < 1");
        }
        this.read(readCache, 0, 1);
        return readCache[0];
    }

    public synchronized short readShort() {
        if (this.length() < 2) {
            throw new RuntimeException("readShort失败！length() < 2");
        }
        this.read(readCache, 0, 2);
        // Little-endian; masking with 255 stops sign extension. Example: bytes 0x34 then 0x12 give
        // 0x1234.
        return (short)(readCache[0] & 255 | (readCache[1] & 255) << 8);
    }

    public synchronized int readInt() {
        if (this.length() < 4) {
            throw new RuntimeException("readShort失败！length() < 4");
        }
        this.read(readCache, 0, 4);
        return (readCache[0] & 255) | (readCache[1] & 255) << 8 | (readCache[2] & 255) << 16 | (readCache[3] & 255) << 24;
    }

    /**
     * Copies count bytes, starting off bytes past the read position, without consuming them;
     * throws if they would run past the readable end.
     */
    public void peek(int off, byte[] buffer, int offset, int count) {
        if (buffer.length < offset + count) {
            throw new RuntimeException("peek失败！buffer.length < offset + count");
        }

        if (this.length() - off < count) {
            throw new RuntimeException("peek失败！length() - off < count");
        }

        int peekIndex = firstIndex + off;
        // Example: firstIndex 1000 and off 50 give 1050, so copying starts in chunk 1 at position
        // 26.
        int chunkIndex = peekIndex / chunkSize;
        peekIndex = peekIndex % chunkSize;
        int alreadyCopyCount = 0;
        while (alreadyCopyCount < count) {
            // After a copy ends exactly at a chunk's end, copying continues at the start of the
            // next chunk.
            if(peekIndex == chunkSize){
                peekIndex = 0;
                ++chunkIndex;
            }
            byte[] buf = bufferQueue.get(chunkIndex);
            int n = count - alreadyCopyCount;
            int remain = chunkSize - peekIndex;
            if (remain > n) {
                System.arraycopy(buf, peekIndex, buffer, alreadyCopyCount + offset, n);
                peekIndex += n;
                alreadyCopyCount += n;
            } else {
                System.arraycopy(buf, peekIndex, buffer, alreadyCopyCount + offset, remain);
                peekIndex += remain;
                alreadyCopyCount += remain;
            }
        }
    }

    public byte peekByte(int offset) {
        this.peek(offset, readCache, 0, 1);
        return readCache[0];
    }

    public short peekShort(int offset) {
        this.peek(offset, readCache, 0, 2);
        return (short)(readCache[0] & 255 | (readCache[1] & 255) << 8);
    }

    public int peekInt(int offset) {
        this.peek(offset, readCache, 0, 4);
        return (readCache[0] & 255) | (readCache[1] & 255) << 8 | (readCache[2] & 255) << 16 | (readCache[3] & 255) << 24;
    }

    /**
     * Copies every readable byte without consuming it.
     */
    public byte[] toByteArray(){
        byte[] buffer = new byte[this.length()];
        this.toByteArray(buffer, 0);
        return buffer;
    }

    public void toByteArray(byte[] buffer,int offset,int count) {
        peek(0, buffer, offset, count);
    }

    public void toByteArray(byte[] buffer,int offset) {
        peek(0, buffer, offset, buffer.length);
    }
    
    /**
     * Appends count bytes from buffer, starting at offset, and adds chunks as the last one fills.
     */
    public synchronized void write(byte[] buffer,int offset,int count) {

        int alreadyCopyCount = 0;
        while (alreadyCopyCount < count) {
            // A chunk filled by an earlier write is only followed by a new one when more bytes
            // arrive.
            if (lastIndex == chunkSize) {
                addLast();
                lastIndex = 0;
            }

            int n = count - alreadyCopyCount;
            // Example: with lastIndex 1020, writing 10 bytes copies 4 here to fill the chunk, then
            // 6 into a new chunk, ending at lastIndex 6.
            if (chunkSize - lastIndex > n) {
                System.arraycopy(buffer, alreadyCopyCount + offset, lastBuffer, lastIndex, n);
                lastIndex += count - alreadyCopyCount;
                alreadyCopyCount += n;
            } else {
                System.arraycopy(buffer, alreadyCopyCount + offset, lastBuffer, lastIndex, chunkSize - lastIndex);
                alreadyCopyCount += chunkSize - lastIndex;
                lastIndex = chunkSize;
            }
        }
    }
    public synchronized void write(byte b) {
        writeCache[0] = b;
        this.write(writeCache, 0, 1);
    }

    /**
     * Little-endian, the order that readShort and peekShort expect.
     */
    public synchronized void write(short s) {
        writeCache[0] = (byte) s;
        writeCache[1] = (byte) (s >> 8);
        this.write(writeCache, 0, 2);
    }

    public synchronized void write(int i) {
        writeCache[0] = (byte) i;
        writeCache[1] = (byte) (i >> 8);
        writeCache[2] = (byte) (i >> 16);
        writeCache[3] = (byte) (i >> 24);
        this.write(writeCache, 0, 4);
    }

}
