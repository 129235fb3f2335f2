/*
 * Checks FileUtil's name and folder helpers, NetworkUtil's private-address test and ImageUtil's
 * JPEG resizing against fixed inputs.
 */
package com.galnelor.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilTest {

    @Test
    void fileNames() {
        // true lowercases the result; only the part after the last dot counts, a trailing dot
        // gives an empty string and no dot gives null.
        assertEquals("mp4", FileUtil.getExtension("a.b.MP4", true));
        assertEquals("", FileUtil.getExtension("name.", false));
        assertNull(FileUtil.getExtension("name", false));
        assertEquals("a.b", FileUtil.stripExtension("a.b.mp4"));
        assertEquals("name", FileUtil.stripExtension("name"));
        // Upper-case extensions are accepted: MKV needs seeking for a snapshot and M2TS counts as
        // a transport stream, while ts and mp4 do not.
        assertTrue(FileUtil.seekForSnapshot("movie.MKV"));
        assertFalse(FileUtil.seekForSnapshot("movie.ts"));
        assertTrue(FileUtil.isTransportStream("movie.M2TS"));
        assertFalse(FileUtil.isTransportStream("movie.mp4"));
    }

    @Test
    void folders(@TempDir Path folder) throws Exception {
        File dir = folder.toFile();
        assertTrue(FileUtil.isWriteable(dir));
        // A folder that does not exist is not writeable.
        assertFalse(FileUtil.isWriteable(new File(dir, "missing")));
        assertEquals(0, FileUtil.listFiles(dir).length);
        assertTrue(new File(dir, "new.mp4").createNewFile());
        // Even after an empty new.mp4 is created, the listing stays empty.
        assertEquals(0, FileUtil.listFiles(dir).length);
    }

    @Test
    void localNetworkAddresses() {
        // null counts as local, while 172.32 lies just past the 172.16 to 172.31 private range, so
        // it does not.
        assertTrue(NetworkUtil.isLocalNetworkAddress(null));
        assertTrue(NetworkUtil.isLocalNetworkAddress("10.1.2.3"));
        assertTrue(NetworkUtil.isLocalNetworkAddress("172.31.0.1"));
        assertTrue(NetworkUtil.isLocalNetworkAddress("192.168.0.1"));
        assertTrue(NetworkUtil.isLocalNetworkAddress("169.254.1.1"));
        assertFalse(NetworkUtil.isLocalNetworkAddress("172.32.0.1"));
    }

    @Test
    void resizeKeepsProportionsAndNeverEnlarges() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A 200x100 image capped at 100 keeps its 2:1 ratio and becomes 100x50.
        BufferedImage smaller = ImageIO.read(new ByteArrayInputStream(ImageUtil.resizeImageAsJPG(jpeg.toByteArray(), 100)));
        assertEquals(100, smaller.getWidth());
        assertEquals(50, smaller.getHeight());
        // A cap of 400 exceeds the width, so the image keeps its 200 pixels instead of growing.
        BufferedImage same = ImageIO.read(new ByteArrayInputStream(ImageUtil.resizeImageAsJPG(jpeg.toByteArray(), 400)));
        assertEquals(200, same.getWidth());
        // null comes back as null, and an empty array comes back as an empty array.
        assertNull(ImageUtil.resizeImageAsJPG(null, 100));
        assertArrayEquals(new byte[0], ImageUtil.resizeImageAsJPG(new byte[0], 100));
    }

}
