/*
 * Runs a command line and returns its standard output as bytes, or an empty array on failure;
 * formatSeconds builds the time strings that callers pass as arguments.
 */
package com.galnelor.air.video.common.ff;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Runs ffmpeg or ffprobe from PATH and collects what it writes to standard output.
 */
public class FFmpeg {

    /**
     * Returns an empty array when the command fails.
     */
    public static byte[] run(List<String> command) {
        getLogger().logArgumentListNewLine(command);
        try {
            // Standard error is discarded, so only the wanted output is collected.
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Output is read to the end before waiting, so a process that fills its pipe cannot
            // block forever.
            byte[] output = process.getInputStream().readAllBytes();
            // A non-zero exit status drops whatever the process wrote.
            return process.waitFor() == 0 ? output : new byte[0];
        } catch (IOException e) {
            getLogger().logNewLine("Error running " + command.get(0) + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see it.
            Thread.currentThread().interrupt();
        }
        return new byte[0];
    }

    public static String formatSeconds(double seconds) {
        // Locale.ROOT keeps a dot as the decimal separator: 2.5 gives "2.500".
        return String.format(Locale.ROOT, "%.3f", seconds);
    }

    private static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("ffmpeg", "FFmpeg");
    }

}
