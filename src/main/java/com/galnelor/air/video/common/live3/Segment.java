package com.galnelor.air.video.common.live3;

import com.galnelor.air.video.common.ff.FFmpeg;
import com.galnelor.air.video.common.ff.live2.QualitySettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One piece of a playback at one quality, encoded to MPEG-TS when it is first asked for.
 */
public class Segment {

    private final File file;
    private final double start;
    private final double duration;
    private final QualitySettings quality;
    private byte[] data;

    Segment(File file, double start, double duration, QualitySettings quality) {
        this.file = file;
        this.start = start;
        this.duration = duration;
        this.quality = quality;
    }

    /**
     * The first caller encodes while the others wait; a failed encode gives an empty array.
     */
    public synchronized byte[] getDataBlocking(boolean isAppleTV) {
        if (data == null) {
            List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error",
                    "-ss", FFmpeg.formatSeconds(start), "-i", file.getAbsolutePath(), "-t", FFmpeg.formatSeconds(duration)));
            command.addAll(quality.getArguments());
            // Timestamps continue from the previous segment, so the parts play as one stream.
            command.addAll(Arrays.asList("-output_ts_offset", FFmpeg.formatSeconds(start), "-f", "mpegts", "-"));
            data = FFmpeg.run(command);
        }
        return data;
    }

    public synchronized byte[] getData() {
        return data;
    }

}
