/*
 * Fetches artifact metadata and violation summaries from Xray by posting JSON request models
 * through a shared XrayHttpClient. Each call is gated on heartbeat.canExecute, so nothing is sent
 * while Xray is marked unavailable. Neither method lets an IOException escape; both return a
 * response flagged as unsuccessful instead. A metadata response obtained from the client is also
 * recorded in the download status handler, but a failed call records nothing there.
 */
package org.jalrenor.xray.client.metadata;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.jalrenor.xray.client.block.XrayDownloadStatusHandler;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryResponse;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client wrapper to interact with Xray APIs
 */
public class XrayArtifactMetadataHandlerImpl implements XrayArtifactMetadataHandler {
    private static final Logger log = LoggerFactory.getLogger(XrayArtifactMetadataHandlerImpl.class);

    /**
     * All three collaborators are supplied by the caller and shared with it.
     */
    private XrayHttpClient client;
    private XrayDownloadStatusHandler downloadStatus;
    private XrayHeartbeat heartbeat;

    public XrayArtifactMetadataHandlerImpl(XrayHttpClient client, XrayDownloadStatusHandler statusHandler, XrayHeartbeat heartbeat) {
        this.downloadStatus = statusHandler;
        this.client = client;
        this.heartbeat = heartbeat;
    }

    @Override
    public ArtifactMetadataResponse getArtifactMetadata(ArtifactMetadataRequest payload) {
        log.debug("Getting artifact '{}' metadata from Xray", payload.getPath());
        ArtifactMetadataResponse response;
        try {
            // Throwing an IOException sends the unavailable case through the same catch block as a
            // failed request.
            if (!heartbeat.canExecute()) {
                throw new IOException("Xray is not available");
            }
            XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder("/api/v1/artifactDetails").
                    addContentTypeHeader("application/json").
                    payload(XrayJsonUtil.jsonToString(payload)).
                    responseType(ArtifactMetadataResponse.class).
                    build();
            response = client.post(request);
            // This runs only when post returned normally, so the status handler never sees the
            // failure fallback built below.
            this.setArtifactDownloadStatus(payload, response);
        } catch (IOException e) {
            log.error("Failed to retrieve artifact metadata for {} : {}", payload.getRepoType(), e.getMessage());
            log.debug("", e);
            // Unlike the summary path, this fallback carries only the failure flag and no error
            // status.
            response = new ArtifactMetadataResponse();
            response.setRequestSuccess(false);
        }

        return response;
    }

    @Override
    public ArtifactSummaryResponse getArtifactSummary(ArtifactSummaryRequest payload) {
        log.debug("Getting artifact '{}' summary from Xray", payload.getRepoType());
        ArtifactSummaryResponse response;
        try {
            if (!heartbeat.canExecute()) {
                throw new IOException("Xray is not available");
            }
            // The query parameter makes the path "/api/v1/artifactViolations?new_severities=true".
            XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder("/api/v1/artifactViolations").
                    queryParams(ImmutableMap.of("new_severities", "true")).
                    addContentTypeHeader("application/json").
                    payload(XrayJsonUtil.jsonToString(payload)).
                    responseType(ArtifactSummaryResponse.class).
                    build();
            response = client.post(request);

        } catch (IOException e) {
            log.error("Failed to retrieve artifact summary for {} : {}", payload.getRepoType(), e.getMessage());
            log.debug("", e);
            response = new ArtifactSummaryResponse();
            response.setRequestSuccess(false);
            // The exception message becomes the status, for example "Xray is not available" when
            // the heartbeat check fails.
            response.setErrorStatus(e.getMessage());
        }
        // Runs for both the client's response and the catch fallback. A failed request whose
        // status message starts with "Failed to parse Xray Error message" is reported as
        // "Incompatible Xray version".
        if (!response.requestSucceeded() && response.statusMessage().startsWith("Failed to parse Xray Error message")) {
            response.setRequestSuccess(false);
            response.setErrorStatus("Incompatible Xray version");
        }
        return response;
    }

    /**
     * Copies the message and success flag into a fresh ArtifactDownloadStatus. The blocked flag
     * and block reason are set only when the response carries download status; otherwise they keep
     * ArtifactDownloadStatus's defaults.
     */
    private void setArtifactDownloadStatus(ArtifactMetadataRequest request, ArtifactMetadataResponse response) {
        ArtifactDownloadStatus status = new ArtifactDownloadStatus();
        status.setMessage(response.statusMessage());
        status.setRequestSuccess(response.requestSucceeded());
        if (response.getArtifactDownloadStatus() != null) {
            status.setBlocked(response.getArtifactDownloadStatus().getDownloadBlocked());
            status.setBlockReason(response.getArtifactDownloadStatus().getDownloadBlockReason());
        }
        downloadStatus.setDownloadStatus(request, status);
    }
}
