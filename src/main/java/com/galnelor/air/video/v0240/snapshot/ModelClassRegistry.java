/*
 * Registers VideoFrameProperties with a serialization ClassRegistry.
 */
package com.galnelor.air.video.v0240.snapshot;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {

    public void register(ClassRegistry classRegistry) {
        classRegistry.registerClass(VideoFrameProperties.class);
    }

}
