/*
 * Distributes one artifact to a target instance, either through the replicator, which works from
 * blob info on both sides, or through a checksum deploy when the target has no closest blob info
 * to offer. distributeArtifact looks up the locally stored component details for the source path
 * and builds the local blob info. It then POSTs a closest-blob-info request to the target. A null
 * answer switches to checksum deploy; any other answer is serialized to JSON and passed to the
 * replicator service together with the remote replicator's URL and version. The one HTTP client is
 * built in init and closed in destroy, so every call must fall between those lifecycle callbacks.
 */
package org.talleto.addon.distribution.strategy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ws.rs.core.UriBuilder;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.common.blobinfo.BlobInfoUtils;
import org.talleto.addon.common.replicator.ReplicatorService;
import org.talleto.api.blobinfo.BlobInfoService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.component.ComponentDetails;
import org.talleto.api.release.bundle.ReleaseBundleService;
import org.talleto.api.replicator.ReplicatorDetailsResponse;
import org.talleto.api.rest.artifact.RestFileInfo;
import org.talleto.api.rest.blob.BlobInfo;
import org.talleto.api.rest.blob.ClosestBlobInfoRequest;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;
import org.talleto.api.rest.restmodel.JsonUtil;
import org.talleto.repo.RepoPathFactory;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.ErrorResponse;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.util.HttpClientConfigurator;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lombok generates fluent setters, each named after its field and returning this, for the
 * non-static fields; these let callers replace the injected services or the HTTP client.
 */
@Component("replicatorDeployDistributionStrategy")
@Setter
@Accessors(fluent = true)
public class ReplicatorDeployDistributionStrategy implements DistributionStrategy {

    private static final Logger log = LoggerFactory.getLogger(ReplicatorDeployDistributionStrategy.class);

    @Autowired
    private BlobInfoService blobInfoService;
    @Autowired
    private ReleaseBundleService releaseBundleService;
    /**
     * Package-private and null until init runs; every closest-blob-info request this bean makes
     * shares it.
     */
    CloseableHttpClient httpClient;
    /**
     * Static and shared: null fields are left out of the request JSON, and unknown properties in
     * the target's BlobInfo response are ignored instead of failing the parse.
     */
    private static ObjectMapper objectMapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Autowired
    private ReplicatorService replicatorService;

    @PostConstruct
    public void init() {
        HttpClientConfigurator clientConfigurator = new HttpClientConfigurator();
        httpClient = clientConfigurator.build();
    }

    @PreDestroy
    public void destroy() {
        try {
            httpClient.close();
        } catch (IOException e) {
            log.debug("Failed to close http client: {}", e.getMessage());
        }
    }

    @Override
    public DistributeArtifactResponse distributeArtifact(String delegateToken, BasicStatusHolder status,
            String checksum, String auth, FileSpec fileSpec, ResourceStreamHandle artifactStreamHandle, String writerId,
            @Nullable String fileTransactionId) {
        log.debug("Attempting to use replicator strategy to distribute artifact {}", fileSpec.getSourcePath());

        // Get original metadata from local db, if we don't have it - fall back to the default component details
        ComponentDetails componentDetails = getOriginalComponentDetails(fileSpec.getSourcePath());
        log.debug("Performing smart replication based on {}", componentDetails);

        // The local blob info uses the same mime type that goes into the closest-blob-info
        // request, and replicate receives it alongside the target's blob info.
        String localBlobInfo = blobInfoService.getBlobInfo(checksum, componentDetails.getMimeType(), auth);

        String targetBlobInfo = fetchTargetBlobInfo(delegateToken, checksum, componentDetails, fileSpec);
        // Null only comes from a 204 No Content reply; a non-200 error reply or an
        // IllegalArgumentException while building the request still produces an empty blob info,
        // so those cases stay on the replicator path.
        if (targetBlobInfo == null) {
            // Can't use replicator strategy
            RestFileInfo fileInfo = ChecksumDeployUtil.checksumDeploy(fileSpec, delegateToken, status, checksum,
                    httpClient, log);

            // Checksum deploy returned no file info yet recorded no error, so an error is added
            // here; without it the caller would see a clean status with no file size.
            if (fileInfo == null && !status.hasErrors()) {
                log.debug("Failed to checksum deploy, checksum was found on target when fetching closest blob info but " +
                        "not found during checksum deploy, {}", fileSpec);
                status.error("Failed to checksum deploy, checksum was found on target when fetching closest blob info " +
                        "but not found during checksum deploy", log);
            }

            // The size stays null when checksum deploy produced no file info; the status, with any
            // errors, is returned either way.
            Long fileSize = fileInfo == null ? null : fileInfo.size;
            return new DistributeArtifactResponse(status, fileSize);
        }

        log.trace("Fetching remote replicator details");
        // The target's replicator URL and version are needed by replicate below, so this lookup
        // must come after a non-null target blob info is known.
        ReplicatorDetailsResponse remoteReplicatorDetails = replicatorService.fetchRemoteReplicatorDetails(
                fileSpec.getTargetArtifactoryUrl(), delegateToken);
        log.debug("Got remote replicator details: {}", remoteReplicatorDetails);

        // The replicator's returned size becomes the response's file size; the success status is
        // only recorded after replicate returns without throwing.
        Long fileSize = replicatorService.replicate(targetBlobInfo, localBlobInfo, fileSpec.getInternalTmpPath(),
                remoteReplicatorDetails.getExternalUrl(), auth, delegateToken, writerId,
                remoteReplicatorDetails.getVersion(), fileTransactionId);
        String msg = String.format("Artifact %s was successfully deployed to %s", fileSpec.getSourcePath(),
                fileSpec.getTargetArtifactoryUrl());
        status.status(msg, log);
        return new DistributeArtifactResponse(status, fileSize);
    }

    /**
     * A null result from the release bundle service falls back to default component details, so
     * callers always get a non-null object whose mime type and component fields they can read; an
     * SQLException is rethrown as IllegalStateException and aborts the distribution.
     */
    private ComponentDetails getOriginalComponentDetails(String repoPath) {
        try {
            ComponentDetails componentDetails = releaseBundleService.getOriginalComponentDetails(RepoPathFactory.
                    create(repoPath));
            if (componentDetails == null) {
                log.debug("Smart replication component details hasn't been calculated for {}", repoPath);
                componentDetails = ComponentDetails.getDefaultComponentDetails();
            }
            return componentDetails;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot fetch original component details for " + repoPath, e);
        }
    }

    private String fetchTargetBlobInfo(String delegateToken, String checksum, ComponentDetails componentDetails,
            FileSpec fileSpec) {
        BlobInfo blobInfo;
        try {
            // An IllegalArgumentException raised while building this request, or inside the remote
            // call below, is caught and replaced by an empty blob info for the checksum, which
            // keeps the replicator path.
            ClosestBlobInfoRequest closestBlobInfoRequest = ClosestBlobInfoRequest.builder()
                    .setChecksum(checksum)
                    .setComponentMimetype(componentDetails.getMimeType())
                    .setComponentType(componentDetails.getComponentType())
                    .setComponentName(componentDetails.getName())
                    .setComponentVersion(componentDetails.getVersion())
                    .setArtifactName(PathUtils.getFileName(fileSpec.getSourcePath())).build();

            blobInfo = callRemoteGetClosestBlobInfo(closestBlobInfoRequest, delegateToken, checksum, fileSpec);
        } catch (IllegalArgumentException e) {
            log.debug("Failed to calculate closest blob info due to illegal request argument: {}", e.getMessage());
            blobInfo = BlobInfo.emptyBlobInfo(checksum);
        }

        try {
            // Null is passed through untouched because it is the signal for checksum deploy; an
            // IOException during serialization stops the distribution with IllegalStateException.
            return blobInfo != null ? BlobInfoUtils.blobInfoToJson(blobInfo) : null;
        } catch (IOException e) {
            log.debug("Failed to deserialize blobInfo object to String: {}", e.getMessage());
            throw new IllegalStateException("Failed to deserialize blobInfo object to String");
        }
    }

    /**
     * POSTs the request to <target>/api/blob/info/closest with a bearer token. A 204 gives null,
     * any other non-200 is logged and gives an empty blob info for the checksum, and a 200 body is
     * parsed as BlobInfo.
     */
    private BlobInfo callRemoteGetClosestBlobInfo(ClosestBlobInfoRequest closestBlobInfoRequest, String authToken,
            String checksum, FileSpec fileSpec) {
        HttpPost postRequest = new HttpPost(UriBuilder.fromPath(fileSpec.getTargetArtifactoryUrl() + "/api/" +
                "blob/info" + "/closest").build());
        postRequest.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());
        postRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + authToken);

        HttpEntity entity = null;
        // A failure to serialize the request is reported as BadRequestException before any network
        // call is made.
        try {
            postRequest.setEntity(new StringEntity(objectMapper.writeValueAsString(closestBlobInfoRequest),
                    ContentType.APPLICATION_JSON));
        } catch (Exception e) {
            log.error("Error calling remote Artifactory", e);
            throw new BadRequestException("Error calling remote Artifactory");
        }
        // Try-with-resources closes the response; any exception from execute or from parsing the
        // body is wrapped in a RuntimeException, which the IllegalArgumentException handler in
        // fetchTargetBlobInfo does not catch.
        try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                return null;
            } else if (statusCode != HttpStatus.SC_OK) {
                log.debug(getErrorMessage(response));
                return BlobInfo.emptyBlobInfo(checksum);
            }
            // else status code is 200
            entity = response.getEntity();
            return objectMapper.readValue(entity.getContent(), BlobInfo.class);

        } catch (Exception e) {
            throw new RuntimeException("Error calling remote artifactory", e);
        } finally {
            // The entity is only set on the 200 path, so this drains the parsed body there and has
            // nothing to drain for the 204 and error replies.
            EntityUtils.consumeQuietly(entity);
        }
    }

    /**
     * Tries to append the status and message of the first error in a JSON ErrorResponse body; any
     * failure, such as a non-JSON body or an empty error list, leaves the generic text.
     */
    private String getErrorMessage(CloseableHttpResponse response) {
        String msg = "Error getting closest blob info";
        try {
            ErrorResponse errorResponse = JsonUtil.mapDataToModel(response.getEntity().getContent(),
                    ErrorResponse.class);
            ErrorResponse.Error error = errorResponse.getErrors().get(0);
            msg += ": " + error.getStatus() + ", " + error.getMessage();
        } catch (Exception e) {
            // best effort, keep the generic message
        }
        return msg;
    }
}
