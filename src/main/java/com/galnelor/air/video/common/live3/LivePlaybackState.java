/*
 * Holds one playback of one file. The constructor asks ffprobe for the file's duration. From that
 * duration, writeIndex lists fixed-length segments in an HLS media playlist, and getSegment hands
 * out the Segment objects that encode them. Segments are cached by quality name and index in a
 * concurrent map, so repeated and concurrent requests for the same piece reuse one Segment and its
 * encoded data.
 */
package com.galnelor.air.video.common.live3;

import com.galnelor.air.video.common.ff.FFmpeg;
import com.galnelor.air.video.common.ff.live2.QualitySettings;
import com.galnelor.common.log.LoggerManager;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One playback of one file, cut into segments of SEGMENT_DURATION seconds.
 */
public class LivePlaybackState {

    public static final int SEGMENT_DURATION = 10;

    private final String conversionId;
    private final InitRequest initRequest;
    private final File file;
    private final double duration;
    /**
     * Keyed by quality name and index, e.g. "360_2".
     */
    private final ConcurrentMap<String, Segment> segments = new ConcurrentHashMap<String, Segment>();

    public LivePlaybackState(String conversionId, InitRequest initRequest, File file) {
        this.conversionId = conversionId;
        this.initRequest = initRequest;
        this.file = file;
        // A failed run returns empty output, which fails to parse and ends in the catch below.
        byte[] output = FFmpeg.run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()));
        double seconds = 0;
        try {
            // ffprobe prints the bare duration on one line, e.g. "25.300000"; trim drops the
            // newline.
            seconds = Double.parseDouble(new String(output, StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException e) {
            // no duration: the playlist has no segments
        }
        this.duration = seconds;
    }

    public String getConversionId() {
        return conversionId;
    }

    public InitRequest getInitRequest() {
        return initRequest;
    }

    private int getSegmentCount() {
        // Rounds up so that a final partial segment is listed: 25.3 s gives ceil(2.53) = 3
        // segments, and a duration of 0 gives none.
        return (int) Math.ceil(duration / SEGMENT_DURATION);
    }

    private double getSegmentDuration(int index) {
        // The last segment gets the remainder: for 25.3 s, index 2 gives min(10, 5.3) = 5.3, and
        // indexes 0 and 1 give 10.
        return Math.min(SEGMENT_DURATION, duration - index * SEGMENT_DURATION);
    }

    /**
     * Writes the media playlist, naming segment n prefix + n + suffix.
     */
    public void writeIndex(PrintWriter writer, String prefix, String suffix) {
        writer.println("#EXTM3U");
        writer.println("#EXT-X-VERSION:3");
        // No segment is longer than SEGMENT_DURATION, so it serves as the target duration.
        writer.println("#EXT-X-TARGETDURATION:" + SEGMENT_DURATION);
        writer.println("#EXT-X-MEDIA-SEQUENCE:0");
        for (int i = 0; i < getSegmentCount(); i++) {
            writer.println("#EXTINF:" + FFmpeg.formatSeconds(getSegmentDuration(i)) + ",");
            // With prefix "seg_" and suffix ".ts", index 0 is listed as seg_0.ts.
            writer.println(prefix + i + suffix);
        }
        writer.println("#EXT-X-ENDLIST");
    }

    /**
     * Returns null for an unknown quality or an index outside the playlist. Concurrent requests
     * for one quality and index share one Segment.
     */
    public Segment getSegment(String quality, int index, boolean isAppleTV) {
        // The same range that writeIndex lists, so only names from the playlist resolve.
        if (index < 0 || index >= getSegmentCount()) {
            return null;
        }
        // Every quality of getSettings is accepted here; the remote list is not consulted.
        for (QualitySettings settings : QualitySettings.getSettings()) {
            if (settings.getName().equals(quality)) {
                String key = quality + "_" + index;
                // putIfAbsent keeps the first Segment stored, and the following get returns that
                // one. A Segment built by a caller that lost the race is dropped, and it has
                // encoded nothing yet. Index 2 starts at 20 seconds.
                segments.putIfAbsent(key, new Segment(file, index * SEGMENT_DURATION, getSegmentDuration(index), settings));
                return segments.get(key);
            }
        }
        return null;
    }

    public void hadZeroLengthSegment() {
        LoggerManager.getInstance().getLogger("playback", "LivePlayback").logNewLine("Zero length segment in playback " + conversionId);
    }

}
