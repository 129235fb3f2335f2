package com.galnelor.air.video.v0240.model;

import java.io.File;

/**
 * A file of the shared folder.
 */
public class NestedItem {

    private final File file;

    public NestedItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

}
