// Stand-in for the server core: an entry of a stored archive (for nested archives, the innermost entry, with the
// path through the outer ones).
package org.talleto.fs;

import java.io.Serializable;

public class ZipEntryInfo implements Serializable {

    private final String path;
    private final String name;
    private final boolean directory;
    private final long time;
    private final long size;

    public ZipEntryInfo(String path, String name, boolean directory, long time, long size) {
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.time = time;
        this.size = size;
    }

    /**
     * The entry's path inside the stored archive; the names of nested entries are joined with "!/".
     */
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }
}
