/*
 * Reads a file channel through a single cached byte window. A request lying wholly inside the
 * window is served from it; any other request replaces the window with a fresh read of at least
 * 8192 bytes starting at the requested offset. Returned buffers wrap the cached array without
 * copying, so writes through them change the cache.
 */
package com.galnelor.common.access;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileBufferAccess implements BufferAccess {

    private final FileChannel fileChannel;
    private static final int MIN_BUFFER_SIZE = 8192;

    /**
     * Bytes of the current window; position holds the file offset of its first byte.
     */
    private byte[] buffer;
    private long position;

    /**
     * Fills the window from position until length bytes are read or end of file is hit, then trims
     * the array at end of file. Asking for 8192 bytes at offset 1000 of a 5000-byte file leaves
     * 4000 bytes.
     */
    private final void read(long position, int length) throws IOException {
        fileChannel.position(position);
        this.position = position;
        buffer = new byte[length];
        ByteBuffer buffer = ByteBuffer.wrap(this.buffer);
        int totalNumread = 0;
        while (buffer.position() < buffer.capacity()) {
            int numread = fileChannel.read(buffer);
            if (numread == -1) {
                break;
            }
            totalNumread += numread;
        }
        if (this.buffer.length > totalNumread) {
            this.buffer = copyOf(this.buffer, totalNumread);
        }
    }

    private static byte[] copyOf(byte[] original, int newLength) {
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    public FileBufferAccess(FileChannel fileChannel) {
        this.fileChannel = fileChannel;
    }

    public ByteBuffer getByteBuffer(long offset, int minSize) throws IOException {
        if (this.buffer != null) {
            long currentMin = position;
            long currentMax = position + this.buffer.length - 1;

            long desiredMin = offset;
            long desiredMax = offset + minSize - 1;
            // A hit needs the whole range offset to offset+minSize-1 to lie inside the window.
            if (desiredMin < currentMin || desiredMax > currentMax) {
                // cache miss
                buffer = null;
            }
        }
        if (buffer == null) {
            // On a miss the raised minSize also becomes the returned buffer's length, so small
            // requests get at least 8192 bytes, while a hit returns exactly the size asked for.
            if (minSize < MIN_BUFFER_SIZE) {
                minSize = MIN_BUFFER_SIZE;
            }
            read(offset, minSize);
        }
        int start = (int) (offset - position);
        int length = minSize;
        // Near end of file the length is clipped to what was read, possibly 0, so callers can get
        // fewer than minSize bytes.
        if (start + length > buffer.length) {
            length = Math.max(buffer.length - start, 0);
        }
        ByteBuffer buf = ByteBuffer.wrap(buffer, start, length);
        // Marks the start so reset() returns to the requested offset.
        buf.mark();
        return buf;
    }

    public void close() throws IOException {
        fileChannel.close();
    }
}
