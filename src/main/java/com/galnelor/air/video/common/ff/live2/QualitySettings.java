package com.galnelor.air.video.common.ff.live2;

import java.util.Arrays;
import java.util.List;

/**
 * One quality a client may play: its name, its bandwidth in bits per second and the ffmpeg
 * arguments that encode it.
 */
public class QualitySettings {

    private static final QualitySettings AUDIO_64 = new QualitySettings("64a", 64000,
            "-vn", "-c:a", "aac", "-b:a", "64k");
    private static final QualitySettings VIDEO_360 = new QualitySettings("360", 800000,
            "-vf", "scale=640:360", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-b:v", "700k",
            "-c:a", "aac", "-b:a", "96k");
    private static final QualitySettings VIDEO_720 = new QualitySettings("720", 2500000,
            "-vf", "scale=1280:720", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-b:v", "2300k",
            "-c:a", "aac", "-b:a", "128k");

    private final String name;
    private final int bandwidth;
    private final List<String> arguments;

    private QualitySettings(String name, int bandwidth, String... arguments) {
        this.name = name;
        this.bandwidth = bandwidth;
        this.arguments = Arrays.asList(arguments);
    }

    /**
     * The qualities offered on the local network.
     */
    public static List<QualitySettings> getSettings() {
        return Arrays.asList(AUDIO_64, VIDEO_360, VIDEO_720);
    }

    /**
     * The qualities offered to remote clients.
     */
    public static List<QualitySettings> getRemoteSettings() {
        return Arrays.asList(AUDIO_64, VIDEO_360);
    }

    public String getName() {
        return name;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public List<String> getArguments() {
        return arguments;
    }

}
