package org.jalrenor.xray.client.block;

import org.jalrenor.xray.client.models.config.XrayArtifactDownloadConfig;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.client.models.status.UnblockArtifactResponse;

/**
 * Answers whether an artifact's download is blocked by Xray, keeping the answers in a cache, and asks Xray to
 * unblock an artifact.
 */
public interface XrayDownloadStatusHandler {

    /**
     * The artifact's download status, from the cache unless forceUpdate is set or it is not cached.
     */
    ArtifactDownloadStatus getDownloadStatus(ArtifactDownloadStatusRequest request, boolean forceUpdate);

    /**
     * Keeps a status learned elsewhere (e.g. with the artifact's details) in the cache.
     */
    void setDownloadStatus(ArtifactMetadataRequest request, ArtifactDownloadStatus status);

    UnblockArtifactResponse unblockArtifact(ArtifactDownloadStatusRequest request);

    void reset();

    void reloadConfig(XrayArtifactDownloadConfig config);
}
