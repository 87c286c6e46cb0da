/*
 * Holds the event-building logic shared by the file-format handlers. Each create method first asks
 * the subclass's handles() whether the target path belongs to it and returns null if not.
 * Otherwise it fills a builder with the event type, time, repo key, path, artifactory id, md5 and
 * sha1 of the target file. Deploy events also skip items that the XrayService reports as already
 * indexed or scanned, unless the xrayForceReindex setting is on. Deploy events are then built
 * through the overridable createEvent, so subclasses can add fields. Copy and move events also
 * record the source file's repo path.
 */
package org.talleto.addon.xray.handler;

import org.talleto.addon.xray.XrayEventDetails;
import org.talleto.addon.xray.XrayService;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.talleto.addon.xray.eventMsg.XrayEvent.XrayEventBuilder;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class XrayBaseHandler implements XrayHandler {
    private static final Logger log = LoggerFactory.getLogger(XrayBaseHandler.class);

    @Autowired
    private XrayService xrayService;

    @Override
    public XrayEvent createDeployEvent(XrayEventDetails eventDetails) {
        FileInfo targetFile = eventDetails.getTargetFile();
        RepoPath itemPath = targetFile.getRepoPath();
        if (!handles(itemPath)) {
            return null;
        }
        // With force-reindex off, an item that is either indexed or scanned gives no event. With
        // it on, the service is not asked at all.
        if (!ConstantValues.xrayForceReindex.getBoolean()) {
            if (xrayService.isItemIndexed(itemPath) || xrayService.isItemScanned(itemPath)) {
                log.debug("Artifact {}, already indexed by xray - skipping", targetFile.getRepoPath().toPath());
                return null;
            }
        }
        return createEvent(targetFile, eventDetails.getEventTime());
    }

    /**
     * Hook called only by createDeployEvent. Subclasses override it to add format-specific fields
     * to the "created" event.
     */
    protected XrayEvent createEvent(FileInfo fileInfo, long eventTime) {
        return getXrayEventBuilder(fileInfo, "created", eventTime).build();
    }

    @Override
    public XrayEvent createDeleteEvent(XrayEventDetails eventDetails) {
        FileInfo targetFile = eventDetails.getTargetFile();
        if (!handles(targetFile.getRepoPath())) {
            return null;
        }
        return getXrayEventBuilder(targetFile, "deleted", eventDetails.getEventTime()).build();
    }

    @Override
    public XrayEvent createCopyEvent(XrayEventDetails eventDetails) {
        // Only the target path decides whether this handler takes part; the source path is not
        // checked.
        if (!handles(eventDetails.getTargetFile().getRepoPath())) {
            return null;
        }
        return getXrayEventBuilder(eventDetails.getTargetFile(), "copied", eventDetails.getEventTime())
                .sourceRepoPath(eventDetails.getSourceFile().getRepoPath()).build();
    }

    @Override
    public XrayEvent createMoveEvent(XrayEventDetails eventDetails) {
        if (!handles(eventDetails.getTargetFile().getRepoPath())) {
            return null;
        }
        return getXrayEventBuilder(eventDetails.getTargetFile(), "moved", eventDetails.getEventTime())
                .sourceRepoPath(eventDetails.getSourceFile().getRepoPath()).build();
    }

    /**
     * Package-private so subclasses in this package can extend the event. Only md5 and sha1 are
     * filled, so sha256 stays unset unless a caller adds it to the returned builder.
     */
    XrayEventBuilder getXrayEventBuilder(FileInfo fileInfo, String eventType, long eventTime) {
        return new XrayEventBuilder(eventType, eventTime, fileInfo.getRepoKey(), fileInfo.getRepoPath().getPath())
                .artifactoryId(xrayService.getArtifactoryId())
                .md5(fileInfo.getMd5())
                .sha1(fileInfo.getSha1());

    }
}
