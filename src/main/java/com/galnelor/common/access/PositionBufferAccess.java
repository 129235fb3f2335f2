/*
 * Adds a movable cursor to a BufferAccess, so callers read relative to a current position. Reading
 * does not advance the cursor; only setPosition and skip move it, and close closes the wrapped
 * access.
 */
package com.galnelor.common.access;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PositionBufferAccess implements Closeable {
    private final BufferAccess bufferAccess;
    private long position = 0;

    public PositionBufferAccess(BufferAccess bufferAccess) {
        this.bufferAccess = bufferAccess;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * A negative amount moves the cursor backward.
     */
    public void skip(long howMuch) {
        setPosition(getPosition() + howMuch);
    }

    public ByteBuffer getByteBuffer(int minSize) throws IOException {
        return bufferAccess.getByteBuffer(position, minSize);
    }

    public void close() throws IOException {
        bufferAccess.close();
    }
}
