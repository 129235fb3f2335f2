package com.galnelor.air.video.common.ff;

/**
 * A JPEG image of one video frame.
 */
public class FFVideoSnapshot {

    private final byte[] snapshotImage;

    public FFVideoSnapshot(byte[] snapshotImage) {
        this.snapshotImage = snapshotImage;
    }

    public byte[] getSnapshotImage() {
        return snapshotImage;
    }

}
