package org.jalrenor.metadata.model;

import org.jalrenor.metadata.api.WrittenMetadata;

/**
 * One data file of YUM repodata as repomd.xml lists it: its type ("primary", "filelists", "other", "modules",
 * "group", "group_gz"), its location ("repodata/..."), its time (ms since the epoch), and the SHA-1 and size of
 * the stored file and, for compressed files, of the uncompressed content.
 */
public class RpmWrittenMetadata implements WrittenMetadata {
    private final String id;
    private final String path;
    private final long timestamp;
    public String archivedDigest;
    public String archivedSize;
    public String openDigest;
    public String openSize;

    public RpmWrittenMetadata(String id, String path, long timestamp) {
        this.id = id;
        this.path = path;
        this.timestamp = timestamp;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
