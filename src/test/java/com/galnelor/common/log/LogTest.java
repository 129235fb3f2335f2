/*
 * Checks LoggerManager's paged logs and the encoded argument dump that Log.main turns back into a
 * command line.
 */
package com.galnelor.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class LogTest {

    @Test
    void pages() {
        LoggerManager manager = new LoggerManager();
        // The limit of 2 pages means the third newPage drops the first page, and pages are joined
        // by a line of equals signs.
        Logger logger = manager.getLogger("pages", "Test", 2);
        logger.log("first-page");
        logger.newPage();
        logger.log("second-page");
        logger.newPage();
        logger.log("third-page");
        String text = manager.getLog("pages").getAsString();
        assertFalse(text.contains("first-page"));
        assertTrue(text.matches("(?s).*second-page\n=+\n.*third-page"));

        char[] filler = new char[50001];
        Arrays.fill(filler, 'f');
        // This 50001-character entry fills the page, so later entries are replaced by one notice
        // until newPage starts a fresh page.
        logger.log(new String(filler));
        logger.log("dropped-entry");
        logger.logNewLine("also-dropped");
        text = manager.getLog("pages").getAsString();
        assertTrue(text.endsWith("\nLog page full. Discarding all subsequent entries!\n"));
        assertFalse(text.contains("dropped"));
        logger.newPage();
        logger.log("after-new-page");
        assertTrue(manager.getLog("pages").getAsString().endsWith("after-new-page"));
    }

    @Test
    void dataDumpIsReadBackByMain() throws Exception {
        LoggerManager manager = new LoggerManager();
        manager.getLogger("data", "Test").logArgumentListNewLine(Arrays.asList("ffmpeg", "-i", "my vidéo.mp4"));
        String text = manager.getLog("data").getAsString();
        // The dump sits between a ">>" line and a "<<" line, and the arguments are not stored
        // there as plain text.
        String hex = text.substring(text.indexOf(">>\n") + 3, text.indexOf("\n<<"));
        assertFalse(hex.contains("ffmpeg"));

        // System.in and System.out are swapped so Log.main reads the dump as one line and prints
        // into a buffer, then restored in finally for the tests that follow.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream((hex + "\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, "utf-8"));
            Log.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The argument containing a space is quoted, and the accented character survives the UTF-8
        // round trip.
        assertEquals("ffmpeg -i \"my vidéo.mp4\"", printed.toString("utf-8").trim());
    }

}
