package com.galnelor.air.video.common.live3;

import com.galnelor.air.connect.serialization.Serialized;

import java.util.Map;

/**
 * What a client sends to start a playback; metaData carries its hints, e.g. suppressBitrateFix.
 */
public class InitRequest {

    @Serialized
    private Map<String, Object> metaData;

    public Map<String, Object> getMetaData() {
        return metaData;
    }

}
