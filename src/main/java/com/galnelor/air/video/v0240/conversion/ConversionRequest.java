package com.galnelor.air.video.v0240.conversion;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.live3.InitRequest;

import java.util.Set;

/**
 * Asks for a playback of an item, with the quality names allowed on the local network and
 * remotely.
 */
@Serializable(name = "ConversionRequest")
public class ConversionRequest extends InitRequest {

    @Serialized
    private String itemId;

    @Serialized
    private Set<String> allowedBitratesLocal;

    @Serialized
    private Set<String> allowedBitratesRemote;

    public String getItemId() {
        return itemId;
    }

    public Set<String> getAllowedBitrates(boolean remote) {
        return remote ? allowedBitratesRemote : allowedBitratesLocal;
    }

}
