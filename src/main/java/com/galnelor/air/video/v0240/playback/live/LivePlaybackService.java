/*
 * A remote service that starts playbacks. initLivePlayback resolves the item in the shared folder,
 * builds a LivePlaybackState under a new random id and stores it. LivePlaybackFilter later looks
 * the playback up by that id through getPlayback.
 */
package com.galnelor.air.video.v0240.playback.live;

import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.live3.LivePlaybackState;
import com.galnelor.air.video.v0240.conversion.ConversionRequest;
import com.galnelor.air.video.v0240.model.BrowseService;
import com.galnelor.air.video.v0240.model.NestedItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts playbacks that LivePlaybackFilter then serves over HLS.
 */
@Service(name = "livePlaybackService", version = 240)
public class LivePlaybackService {

    private final BrowseService browseService;
    /**
     * A concurrent map, because service calls add entries while filter requests on other threads
     * read them.
     */
    private final Map<String, LivePlaybackState> playbacks = new ConcurrentHashMap<String, LivePlaybackState>();

    public LivePlaybackService(BrowseService browseService) {
        this.browseService = browseService;
        LivePlaybackFilter.setLivePlaybackService(this);
    }

    /**
     * Returns the id of the new playback, or null for an unknown item.
     */
    @ServiceMethod
    public String initLivePlayback(ConversionRequest request) {
        NestedItem item = browseService.getNestedItem(request.getItemId());
        if (item == null) {
            return null;
        }
        // The random UUID string is the id the client gets back and later uses to reach the
        // playback.
        String id = UUID.randomUUID().toString();
        // The LivePlaybackState constructor runs ffprobe, so this call waits until ffprobe
        // finishes.
        playbacks.put(id, new LivePlaybackState(id, request, item.getFile()));
        return id;
    }

    public LivePlaybackState getPlayback(String id) {
        return playbacks.get(id);
    }

}
