/*
 * Decides whether an artifact download should be blocked, using a local ArtifactStatusCache and
 * POST calls to Xray. Folder requests always go to Xray. File requests skip Xray for types it does
 * not support; otherwise they use a cached status unless forced, and cache each successful Xray
 * answer. Every Xray call is gated by the heartbeat, and any failure returns a response whose
 * blocked flag follows the blockOnError setting. Unblocking an artifact drops its cache key, so
 * the next lookup asks Xray again.
 */
package org.jalrenor.xray.client.block;

import java.io.IOException;

import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayArtifactDownloadConfig;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.client.models.status.UnblockArtifactResponse;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayDownloadStatusHandlerImpl implements XrayDownloadStatusHandler {

    private static final Logger log = LoggerFactory.getLogger(XrayDownloadStatusHandlerImpl.class);
    private XrayHttpClient xrayHttpClient;
    private XraySupportedTypesHandler supportedTypes;
    private XrayHeartbeat heartbeat;
    private ArtifactStatusCache cache;
    /**
     * Blocked flag given to failed lookups; set at construction, replaced on each reloadConfig,
     * and read at the moment a failure happens.
     */
    private boolean blockOnError;

    public XrayDownloadStatusHandlerImpl(XrayHttpClient xrayHttpClient, XraySupportedTypesHandler supportedTypes, XrayHeartbeat heartbeat,
                                         XrayArtifactDownloadConfig config) {
        this.xrayHttpClient = xrayHttpClient;
        this.heartbeat = heartbeat;
        this.supportedTypes = supportedTypes;
        this.blockOnError = config.getBlockOnError();
        this.cache = new ArtifactStatusCache(config);
    }

    @Override
    public void reloadConfig(XrayArtifactDownloadConfig config) {
        this.blockOnError = config.getBlockOnError();
        cache.reload(config);
    }

    @Override
    public void setDownloadStatus(ArtifactMetadataRequest request, ArtifactDownloadStatus status) {
        // Lets callers seed the cache with statuses obtained elsewhere, skipping failed results
        // and unsupported types; the key built from the metadata request matches the one lookups
        // build.
        if (status.requestSucceeded() && supportedTypes.isArtifactSupportedByXray(request.getRepoType(), request.getPath())) {
            String cacheKey = cacheKey(request);
            log.trace("Caching download status for artifact '{}': {}", cacheKey, status.getDownloadBlocked());
            cache.put(cacheKey, status);
        }
    }

    public ArtifactDownloadStatus getDownloadStatus(ArtifactDownloadStatusRequest artifactDownloadStatusRequest, boolean forceUpdate) {
        // Folder statuses are neither read from nor written to the cache.
        if (artifactDownloadStatusRequest.getIsFolder()) {
            return getBlockDownloadStatusFromXray(artifactDownloadStatusRequest);
        }
        return getArtifactDownloadStatus(artifactDownloadStatusRequest, forceUpdate);
    }

    private ArtifactDownloadStatus getArtifactDownloadStatus(ArtifactDownloadStatusRequest statusRequest, boolean forceUpdate) {
        ArtifactDownloadStatus downloadStatus;

        // Artifact types Xray does not support are never blocked
        if (heartbeat.canExecute() && !supportedTypes.isArtifactSupportedByXray(statusRequest.getRepoType(), statusRequest.getPath())) {
            log.debug("Download block status for {} was not retrieved from Xray as the artifact at is not a type supported by Xray. Downloads of this path will not be blocked",
                    fullPath(statusRequest));
            ArtifactDownloadStatus artifactStatus = new ArtifactDownloadStatus(false, "Artifact not supported by Xray");
            artifactStatus.setSuccessStatus();
            return artifactStatus;
        }
        String cacheKey = cacheKey(statusRequest);
        downloadStatus = cache.get(cacheKey);
        // With forceUpdate the cached entry is ignored; if the fresh call then fails, the old
        // entry stays cached while the caller gets the error fallback.
        if (downloadStatus != null && !forceUpdate) {
            log.trace("Download status available in cache for {}: {}", fullPath(statusRequest), downloadStatus.getDownloadBlocked());
        } else {
            downloadStatus = getBlockDownloadStatusFromXray(statusRequest);
            // Only responses reporting success are cached, so an error fallback is computed again
            // on the next request instead of being served from the cache.
            if (downloadStatus.requestSucceeded()) {
                log.trace("Retrieved download status from Xray, inserting to cache {}", downloadStatus.getDownloadBlocked());
                cache.put(cacheKey, downloadStatus);
            }
        }

        return downloadStatus;
    }

    @Override
    public void reset() {
        cache.reset();
    }

    public UnblockArtifactResponse unblockArtifact(ArtifactDownloadStatusRequest statusRequest) {
        log.debug("Unblocking artifact '{}'", statusRequest.getPath());
        log.debug("Getting download status from Xray '{}'", fullPath(statusRequest));
        UnblockArtifactResponse response;

        try {
            // An unavailable heartbeat is turned into an IOException so it takes the same failure
            // path as a network error.
            if (!heartbeat.canExecute()) {
                throw new IOException("Xray is not available");
            }
            XrayHttpRequest unblockRequest = new XrayHttpRequest.XrayRequestBuilder("/api/v1/unblockArtifact")
                    .responseType(UnblockArtifactResponse.class)
                    .addContentTypeHeader("application/json")
                    .payload(XrayJsonUtil.jsonToString(statusRequest))
                    .build();
            response = (UnblockArtifactResponse) xrayHttpClient.post(unblockRequest);
        } catch (IOException e) {
            log.error("Failed to execute unblock artifact request for path '{}' : {}", fullPath(statusRequest), e.getMessage());
            log.debug("", e);
            // Anonymous subclass with an initializer block that builds a response flagged as
            // unsuccessful.
            response = new UnblockArtifactResponse() {{
                setRequestSuccess(false);
            }};
        }
        if (response.requestSucceeded()) {
            // Removes the key from both caches, so the next file lookup fetches the new status
            // from Xray.
            cache.invalidateKey(cacheKey(statusRequest));
        }

        return response;
    }

    private ArtifactDownloadStatus getBlockDownloadStatusFromXray(ArtifactDownloadStatusRequest statusRequest) {
        log.debug("Getting download status from Xray '{}'", fullPath(statusRequest));
        ArtifactDownloadStatus response;

        try {
            if (!heartbeat.canExecute()) {
                throw new IOException("Xray is not available");
            }
            XrayHttpRequest blockDownloadRequest = new XrayHttpRequest.XrayRequestBuilder("/api/v1/artifactBlockedStatus")
                    .responseType(ArtifactDownloadStatus.class)
                    .addContentTypeHeader("application/json")
                    .payload(XrayJsonUtil.jsonToString(statusRequest))
                    .build();
            response = (ArtifactDownloadStatus) xrayHttpClient.post(blockDownloadRequest);
        } catch (IOException e) {
            log.error("Failed to get download status for path '{}' : {}", fullPath(statusRequest), e.getMessage());
            log.debug("", e);
            response = new ArtifactDownloadStatus() {{
                setRequestSuccess(false);
            }};
        }
        // Failures are rewritten here, inside the fetch, so both the file path and the folder path
        // receive the same fallback.
        if (!response.requestSucceeded()) {
            handleError(statusRequest, response);
        }

        return response;
    }

    private void handleError(ArtifactDownloadStatusRequest artifactDownloadStatusRequest, ArtifactDownloadStatus response) {
        log.debug("Failed to retrieve Xray artifact block status, fallback to offline/error settings");
        if (blockOnError) {
            log.debug("Xray blocks '{}' due to Xray blockDownloadsXrayOffline config setting", fullPath(artifactDownloadStatusRequest));
        }
        // The blocked flag is set in both cases, so with blockOnError false a failed lookup lets
        // the download through.
        response.setBlocked(blockOnError);
        response.setBlockReason("Unspecified error occurred.");
    }

    private String cacheKey(ArtifactMetadataRequest request) {
        return cacheKey(request.getRepo(), request.getPath(), request.getSha256());
    }

    private String cacheKey(ArtifactDownloadStatusRequest request) {
        return cacheKey(request.getRepo(), request.getPath(), request.getSha256());
    }

    /**
     * Example: repo "libs", path "a/b.jar" and sha256 "abc" give "libs/a/b.jar:abc"; because the
     * checksum is part of the key, different content at the same path gets its own entry.
     */
    private String cacheKey(String repoKey, String path, String sha256) {
        return repoKey + "/" + path + ":" + sha256;
    }

    private String fullPath(ArtifactDownloadStatusRequest request) {
        return request.getRepo() + "/" + request.getPath();
    }
}
