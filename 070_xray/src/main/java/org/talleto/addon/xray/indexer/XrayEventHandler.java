package org.talleto.addon.xray.indexer;

import java.io.IOException;

import org.talleto.fs.FileInfo;

/**
 * Queues Xray index events of stored files and of builds; the queued events are sent to Xray later, and again after a
 * failure (see XrayIndexEventHandlerImpl).
 */
public interface XrayEventHandler {

    /**
     * Queues an event of the file ("created", "deleted"...). With force, the event is made even when Xray already
     * indexed or scanned the file.
     */
    void addArtifactEvent(FileInfo fileInfo, String eventType, boolean force) throws IOException;

    /**
     * Queues an event of the build: "build" for an added build, "deleted" for a removed one.
     */
    void markBuildForEvent(String buildName, String buildNumber, String eventType) throws IOException;
}
