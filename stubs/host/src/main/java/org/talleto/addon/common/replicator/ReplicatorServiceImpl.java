// Stand-in for the server core: keeps the registered replicator in memory and writes the bundled replicator's
// settings file (the server's URL and id, the registered external URL).
package org.talleto.addon.common.replicator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.addon.replicator.ReplicatorDetails;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;
import org.talleto.common.ArtifactoryHome;
import org.talleto.rest.exception.BadRequestException;

@Service
public class ReplicatorServiceImpl implements ReplicatorService {

    static final String CONFIG_FILE = "replicator.artifactory.yaml";

    @Autowired
    private CentralConfigService centralConfigService;

    private volatile ReplicatorDetails details;

    /**
     * The external URL is the request's, else its internal one; a request with neither is refused.
     */
    @Override
    public ReplicatorDetails register(ReplicatorRegistrationRequest request) {
        String internalUrl = StringUtils.stripEnd(request.getInternalBaseUrl(), "/");
        String externalUrl = StringUtils.defaultIfBlank(StringUtils.stripEnd(request.getExternalBaseUrl(), "/"),
                internalUrl);
        if (StringUtils.isBlank(externalUrl)) {
            throw new BadRequestException("A replicator registers with its internal or external base URL");
        }
        details = new ReplicatorDetails(request.getVersion(), internalUrl, externalUrl);
        return details;
    }

    @Override
    public String getExternalUrl() {
        ReplicatorDetails current = details;
        return current == null ? null : current.getExternalBaseUrl();
    }

    @Override
    public ReplicatorDetails getReplicatorDetails() {
        return details;
    }

    @Override
    public boolean hasActiveReplicator() {
        return details != null;
    }

    @Override
    public boolean isLocalReplicatorEnabled() {
        return Boolean.parseBoolean(ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("replicator.local.enabled", "false"));
    }

    @Override
    public void createReplicatorConfigFile() throws IOException {
        File file = new File(new File(ArtifactoryHome.get().getBundledReplicatorHomeDir(), "etc"), CONFIG_FILE);
        if (!isLocalReplicatorEnabled() || file.exists()) {
            return;
        }
        Files.createDirectories(file.getParentFile().toPath());
        String externalUrl = getExternalUrl();
        String yaml = "url: " + StringUtils.defaultString(centralConfigService.getDescriptor().getUrlBase()) + "\n"
                + "serverId: " + ContextHelper.get().getServerId() + "\n"
                + "externalUrl: " + StringUtils.defaultString(externalUrl) + "\n";
        Files.write(file.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public org.talleto.api.replicator.ReplicatorDetailsResponse fetchRemoteReplicatorDetails(String targetUrl,
            String token) {
        org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(
                StringUtils.stripEnd(targetUrl, "/") + "/api/replicator");
        get.setHeader("Authorization", "Bearer " + token);
        try (org.apache.http.impl.client.CloseableHttpClient client = new org.talleto.util.HttpClientConfigurator()
                .build(); org.apache.http.client.methods.CloseableHttpResponse response = client.execute(get)) {
            String body = org.apache.http.util.EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new org.talleto.addon.common.replicator.exceptions.ReplicatorException(
                        "No replicator details from " + targetUrl + ": " + body);
            }
            ReplicatorDetails remote = new com.fasterxml.jackson.databind.ObjectMapper()
                    .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(body, ReplicatorDetails.class);
            return new org.talleto.api.replicator.ReplicatorDetailsResponse(remote.getVersion(),
                    remote.getExternalBaseUrl());
        } catch (IOException e) {
            throw new org.talleto.addon.common.replicator.exceptions.ReplicatorException(
                    "No replicator details from " + targetUrl + ": " + e.getMessage());
        }
    }

    /**
     * The transfer itself is the replicator side-car's, a program the stand-in has none of: refused.
     */
    @Override
    public Long replicate(String targetBlobInfo, String localBlobInfo, String targetPath, String targetReplicatorUrl,
            String auth, String token, String writerId, String targetReplicatorVersion, String fileTransactionId) {
        throw new org.talleto.addon.common.replicator.exceptions.ReplicatorException(
                "No replicator program runs beside this server to send " + targetPath, fileTransactionId);
    }
}
