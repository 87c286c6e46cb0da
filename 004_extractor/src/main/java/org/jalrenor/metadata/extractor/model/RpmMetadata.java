package org.jalrenor.metadata.extractor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of one RPM that the YUM repodata lists. Plain public fields, so it can be cached as JSON.
 * Times are in seconds since the epoch.
 */
public class RpmMetadata implements Serializable {
    // the file
    public String artifactRelativePath;
    public String checksum;
    public String checksumType;
    public long lastModified;
    public long packageSize;
    public int headerStart;
    public int headerEnd;

    // the header
    public String name;
    public String architecture;
    public int epoch;
    public String version;
    public String release;
    public String summary;
    public String description;
    public String packager;
    public String url;
    public long buildTime;
    public long size;
    public long archiveSize;
    public String license;
    public String vendor;
    public String group;
    public String buildHost;
    public String sourceRpm;

    public List<Entry> provide = new ArrayList<>();
    public List<Entry> require = new ArrayList<>();
    public List<Entry> conflict = new ArrayList<>();
    public List<Entry> obsolete = new ArrayList<>();
    public List<FileEntry> files = new ArrayList<>();
    public List<ChangeLog> changeLogs = new ArrayList<>();
}
