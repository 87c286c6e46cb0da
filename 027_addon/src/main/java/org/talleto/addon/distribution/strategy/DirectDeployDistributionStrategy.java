/*
 * A Spring strategy registered under the bean name the resolver uses for direct distribution. When
 * a checksum is present it first tries a deploy by checksum. If that yields no file info, it
 * uploads the artifact's bytes in a PUT with the same headers. One shared HTTP client is built at
 * init, and a fluent setter can replace it. The caller's status holder collects messages from both
 * attempts, and the returned size comes from the remote file info.
 */
package org.talleto.addon.distribution.strategy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.artifact.RestFileInfo;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;
import org.talleto.io.NullResourceStreamHandle;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.util.HttpClientConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("directDeployDistributionStrategy")
public class DirectDeployDistributionStrategy implements DistributionStrategy {

    /**
     * Lombok generates a fluent setter that returns this and replaces the client built in init.
     */
    @Setter
    @Accessors(fluent = true)
    private CloseableHttpClient httpClient;
    private static final ObjectMapper objectMapper =
            new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final Logger log = LoggerFactory.getLogger(DirectDeployDistributionStrategy.class);

    /**
     * Builds the client after construction. distributeArtifact needs it, so init must run before
     * any call.
     */
    @PostConstruct
    public void init() {
        HttpClientConfigurator clientConfigurator = new HttpClientConfigurator();
        httpClient = clientConfigurator.build();
    }

    @Override
    public DistributeArtifactResponse distributeArtifact(String delegateToken, BasicStatusHolder status,
            String checksum, String auth, FileSpec fileSpec, ResourceStreamHandle artifactStreamHandle, String writerId,
            @Nullable String fileTransactionId) {
        log.debug("Attempting to use direct strategy to distribute artifact {}", fileSpec);
        // A blank checksum skips straight to the upload. The upload still sends an X-Checksum
        // header with that blank value.
        if (StringUtils.isNotBlank(checksum)) {
            RestFileInfo fileInfo =
                    ChecksumDeployUtil.checksumDeploy(fileSpec, delegateToken, status, checksum, httpClient, log);
            // A null result, from a 404 or from an error already recorded, still leads to the full
            // upload. The status can then hold an error from the first attempt beside the upload's
            // outcome.
            if (fileInfo != null) {
                return new DistributeArtifactResponse(status, fileInfo.size);
            }
        }
        // auth, writerId and fileTransactionId are not used by this strategy.
        return deploy(delegateToken, status, checksum, fileSpec, artifactStreamHandle);
    }

    private DistributeArtifactResponse deploy(String delegateToken, BasicStatusHolder statusHolder, String checksum,
            FileSpec fileSpec, ResourceStreamHandle artifactStreamHandle) {
        log.debug("deploying artifact direct: {}", fileSpec);
        RestFileInfo fileInfo = null;

        // Building the request can throw BadRequestException outside the try. It then propagates
        // to the caller's catch-all.
        HttpPut httpPut = constructPutRequestDirectDeploy(fileSpec, delegateToken, artifactStreamHandle, checksum);
        try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
            String statusMsg = response.getStatusLine().getReasonPhrase();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_CREATED) {
                String msg = String.format("Artifact %s was successfully deployed to %s", fileSpec.getSourcePath(),
                        fileSpec.getTargetArtifactoryUrl());
                statusHolder.status(msg, statusCode, log);
                // The entity's content stream is parsed directly without being buffered into a
                // string first.
                fileInfo = objectMapper.readValue(response.getEntity().getContent(), RestFileInfo.class);
            } else {
                // The body is read only to be logged. The debug line repeats it with the file spec
                // added.
                String body = EntityUtils.toString(response.getEntity());
                log.info("Got bad response from remote artifactory: {}, body: {}", statusCode, body);

                log.debug("Got bad response from remote artifactory: {}, body: {}, FileSpec: {}", statusCode, body,
                        fileSpec);

                statusHolder.error(statusMsg, statusCode, log);
            }
        } catch (IOException e) {
            // A JSON parse failure after a 201 lands here too, adding a 400 error after the
            // success status.
            statusHolder.error(e.getMessage(), HttpStatus.SC_BAD_REQUEST, e, log);
        }
        // Size stays null unless a 201 body parsed successfully.
        Long fileSize = fileInfo == null ? null : fileInfo.size;
        return new DistributeArtifactResponse(statusHolder, fileSize);
    }

    private HttpPut constructPutRequestDirectDeploy(FileSpec fileSpec, String authToken,
            ResourceStreamHandle artifactStreamHandle, String checksum) {
        HttpPut httpPut = ChecksumDeployUtil.constructBasePutRequest(fileSpec, authToken, checksum);
        if (artifactStreamHandle instanceof NullResourceStreamHandle) {
            throw new BadRequestException(
                    "Got NullResourceStreamHandle while trying to deploy artifact " + fileSpec.getTargetPath());
        }
        // The entity wraps the open artifact stream with no declared length. Such an entity is not
        // repeatable, so the request cannot be resent.
        httpPut.setEntity(new InputStreamEntity(artifactStreamHandle.getInputStream()));
        httpPut.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_OCTET_STREAM.getMimeType());
        return httpPut;
    }
}
