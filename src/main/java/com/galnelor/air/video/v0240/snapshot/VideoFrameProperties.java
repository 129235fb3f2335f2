package com.galnelor.air.video.v0240.snapshot;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

/**
 * The size of the snapshot image a client asks for.
 */
@Serializable(name = "VideoFrameProperties")
public class VideoFrameProperties {

    @Serialized
    private int width;

    @Serialized
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

}
