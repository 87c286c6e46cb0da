/*
 * Attempts a deploy by checksum. It sends a body-less PUT with a bearer token, the checksum header
 * and a checksum-deploy flag. A 201 response is parsed into file info. A 404 returns null without
 * touching the status, which lets the direct strategy fall through to a full upload with no error
 * recorded. The base PUT builder here is shared with that upload.
 */
package org.talleto.addon.distribution.strategy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.artifact.RestFileInfo;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;

class ChecksumDeployUtil {

    /**
     * Ignores unknown JSON fields, so extra properties in the remote reply do not fail parsing.
     * Null fields are left out when writing.
     */
    private static final ObjectMapper objectMapper =
            new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static RestFileInfo checksumDeploy(FileSpec fileSpec, String delegateToken, BasicStatusHolder status, String checksum,
            CloseableHttpClient httpClient, Logger log) {

        HttpPut httpPut = constructPutRequestChecksumDeploy(fileSpec, delegateToken, checksum);
        // try-with-resources closes the response on every path.
        try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
            String statusMsg = response.getStatusLine().getReasonPhrase();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                return null;
            }

            if (statusCode == HttpStatus.SC_CREATED) {
                String msg = String.format("Artifact %s was deployed by checksum to %s", fileSpec.getSourcePath(),
                        fileSpec.getTargetArtifactoryUrl());
                status.status(msg, statusCode, log);
                // The success status is recorded before parsing. A parse failure then also records
                // a 400 error in the same holder.
                return objectMapper.readValue(EntityUtils.toString(response.getEntity()), RestFileInfo.class);
            } else {
                status.error(statusMsg, statusCode, log);
            }
        } catch (IOException e) {
            // Transport and parse failures are both recorded as 400.
            status.error(e.getMessage(), HttpStatus.SC_BAD_REQUEST, e, log);
        }

        return null;
    }

    private static HttpPut constructPutRequestChecksumDeploy(FileSpec fileSpec, String authToken, String checksum) {
        // The blank check runs after the request is built and throws BadRequestException. That
        // call sits outside checksumDeploy's try, so the exception reaches the caller.
        HttpPut httpPut = constructBasePutRequest(fileSpec, authToken, checksum);
        if (StringUtils.isBlank(checksum)) {
            throw new BadRequestException(
                    "Got blank checksum while trying to deploy artifact by checksum " + fileSpec.getTargetPath());
        }
        httpPut.setHeader("X-Checksum-Deploy", "true");
        return httpPut;
    }

    static HttpPut constructBasePutRequest(FileSpec fileSpec, String authToken, String checksum) {
        String targetUrl = constructDeployUrl(fileSpec);
        // The joined URL is passed through HttpUtils.encodeQuery before the request is created.
        HttpPut httpPut = new HttpPut(HttpUtils.encodeQuery(targetUrl));
        httpPut.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + authToken);
        httpPut.setHeader("X-Checksum", checksum);
        return httpPut;
    }

    private static String constructDeployUrl(FileSpec fileSpec) {
        // Deploys to the spec's internal temporary path, not its target path. The base URL U and
        // path p join to "U/p", and a trailing slash on U gives "U//p".
        String path = fileSpec.getInternalTmpPath();
        return Joiner.on("/").join(fileSpec.getTargetArtifactoryUrl(), path);
    }
}
