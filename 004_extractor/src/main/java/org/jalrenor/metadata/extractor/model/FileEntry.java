package org.jalrenor.metadata.extractor.model;

import java.io.Serializable;

/**
 * One file of the package: its full path and type ("file", "dir" or "ghost").
 */
public class FileEntry implements Serializable {
    public String path;
    public String type;

    public FileEntry() {
    }

    public FileEntry(String path, String type) {
        this.path = path;
        this.type = type;
    }
}
