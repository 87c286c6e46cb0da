package org.talleto.addon.xray;

import org.talleto.fs.FileInfo;

/**
 * Immutable record of one Xray event. The constructor is package-private, so only code in
 * org.talleto.addon.xray creates instances.
 */
public class XrayEventDetails {

    private final FileInfo sourceFile;
    private final FileInfo targetFile;
    private final String eventType;
    private final long eventTime;

    XrayEventDetails(FileInfo sourceFile, FileInfo targetFile, String eventType, long eventTime) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.eventType = eventType;
        this.eventTime = eventTime;
    }

    public FileInfo getSourceFile() {
        return sourceFile;
    }

    public FileInfo getTargetFile() {
        return targetFile;
    }

    public String getEventType() {
        return eventType;
    }

    public long getEventTime() {
        return eventTime;
    }
}
