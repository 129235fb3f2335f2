package com.galnelor.air.video.v0240.model;

import java.io.File;

/**
 * Finds the items of the shared folder by their '/'-separated path below it.
 */
public class BrowseService {

    private final File folder;

    public BrowseService(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    /**
     * Returns null when there is no such file below the folder.
     */
    public NestedItem getNestedItem(String itemId) {
        File file = new File(folder, itemId);
        if (file.toPath().normalize().startsWith(folder.toPath().normalize()) && file.isFile()) {
            return new NestedItem(file);
        }
        return null;
    }

}
