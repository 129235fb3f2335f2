/*
 * Exposes one service method, registered as snapshotService version 240. It resolves an item id
 * through BrowseService to its file and returns a still image taken at the given offset with the
 * requested frame properties.
 */
package com.galnelor.air.video.v0240.snapshot;

import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.FFVideoSnapshotParser;
import com.galnelor.air.video.v0240.model.BrowseService;
import com.galnelor.air.video.v0240.model.NestedItem;

@Service(name = "snapshotService", version = 240)
public class SnapshotService {

    private final BrowseService browseService;

    public SnapshotService(BrowseService browseService) {
        this.browseService = browseService;
    }

    @ServiceMethod
    public byte[] getSnapshot(String itemId, float offset, VideoFrameProperties frameProperties) {
        NestedItem item = browseService.getNestedItem(itemId);
        if (item != null) {
            FFVideoSnapshot snapshot = FFVideoSnapshotParser.getSnapshot(item.getFile().getAbsolutePath(), offset, frameProperties);
            return snapshot != null? snapshot.getSnapshotImage() : null;
        }
        return null;
    }

}
