package com.galnelor.air.video.common.ff;

import com.galnelor.air.video.v0240.snapshot.VideoFrameProperties;
import com.galnelor.common.util.FileUtil;
import com.galnelor.common.util.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFVideoSnapshotParser {

    /**
     * Decodes the frame at offset seconds and scales it to the asked size. Returns null when
     * ffmpeg gives no image, e.g. for an offset past the end.
     */
    public static FFVideoSnapshot getSnapshot(String path, float offset, VideoFrameProperties frameProperties) {
        List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error"));
        List<String> seek = Arrays.asList("-ss", FFmpeg.formatSeconds(offset));
        List<String> input = Arrays.asList("-i", path);
        // -ss before -i seeks the input fast; after it, ffmpeg decodes up to the offset.
        boolean fastSeek = FileUtil.seekForSnapshot(path);
        command.addAll(fastSeek ? seek : input);
        command.addAll(fastSeek ? input : seek);
        command.addAll(Arrays.asList("-frames:v", "1", "-f", "image2pipe", "-vcodec", "mjpeg", "-"));
        byte[] data = FFmpeg.run(command);
        if (data.length == 0) {
            return null;
        }
        try {
            return new FFVideoSnapshot(ImageUtil.resizeImageAsJPG(data, frameProperties.getWidth(), frameProperties.getHeight()));
        } catch (IOException e) {
            return null;
        }
    }

}
