/*
 * Reads a 20000-byte file through PositionBufferAccess over a FileBufferAccess. It checks that
 * reads near a cached window share its array, that reads before it load a new one, and that reads
 * are cut off at the end of the file.
 */
package com.galnelor.common.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileBufferAccessTest {

    @Test
    void cachedWindow(@TempDir Path folder) throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // Values repeat every 251 bytes, so each checked offset (100, 8100, 50) holds a
            // different byte from the others.
            data[i] = (byte) (i % 251);
        }
        File file = Files.write(folder.resolve("data"), data).toFile();
        PositionBufferAccess access = new PositionBufferAccess(new FileBufferAccess(FileChannel.open(file.toPath())));
        try {
            access.setPosition(100);
            ByteBuffer first = access.getByteBuffer(10);
            assertEquals(data[100], first.get());

            // getByteBuffer leaves the position unchanged, so the skip lands on 8100.
            access.skip(8000);
            ByteBuffer inside = access.getByteBuffer(10);
            assertSame(first.array(), inside.array());
            assertEquals(data[8100], inside.get());

            // 8100 minus 8050 is 50, which lies before the first read at 100, so a new array is
            // loaded whose position 0 holds byte 50.
            access.skip(-8050);
            ByteBuffer before = access.getByteBuffer(10);
            assertNotSame(first.array(), before.array());
            assertEquals(0, before.position());
            assertEquals(data[50], before.get());

            access.setPosition(19990);
            // Only 10 bytes lie between 19990 and the end of the file at 20000.
            assertEquals(10, access.getByteBuffer(100).remaining());
        } finally {
            access.close();
        }
    }

}
