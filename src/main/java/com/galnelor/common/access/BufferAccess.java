/*
 * Gives read access to bytes at an absolute offset as a ByteBuffer, and can be closed.
 */
package com.galnelor.common.access;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface BufferAccess extends Closeable {

    ByteBuffer getByteBuffer(long offset, int minSize) throws IOException;

}
