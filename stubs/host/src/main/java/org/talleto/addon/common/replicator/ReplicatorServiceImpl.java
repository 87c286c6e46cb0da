// Stand-in for the server core: keeps the registered replicator in memory, writes the bundled replicator's
// settings file (the server's URL and id, the registered external URL) and sends a blob as the replicators would.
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
     * Stands in for the replicators of both ends (programs of their own): sends the local blob, the stored file with
     * its checksum, plainly to the target path under the target replicator's URL (PUT, with the token, else the auth)
     * and answers the size sent.
     */
    @Override
    public Long replicate(String targetBlobInfo, String localBlobInfo, String targetPath, String targetReplicatorUrl,
            String auth, String token, String writerId, String targetReplicatorVersion, String fileTransactionId) {
        org.talleto.api.search.artifact.ChecksumSearchControls controls =
                new org.talleto.api.search.artifact.ChecksumSearchControls();
        org.apache.http.client.methods.HttpPut put = new org.apache.http.client.methods.HttpPut(
                StringUtils.stripEnd(targetReplicatorUrl, "/") + "/" + targetPath);
        put.setHeader("Authorization", StringUtils.isNotBlank(token) ? "Bearer " + token : auth);
        try {
            controls.addChecksum(org.talleto.checksum.ChecksumType.sha256, new com.fasterxml.jackson.databind
                    .ObjectMapper().readTree(localBlobInfo).path("checksum").asText());
            org.talleto.repo.RepoPath local = ContextHelper.get()
                    .beanForType(org.talleto.api.search.SearchService.class).searchArtifactsByChecksum(controls)
                    .stream().findFirst().orElseThrow(() -> new IOException("no stored file has the blob's checksum"));
            try (org.talleto.resource.ResourceStreamHandle handle = ContextHelper.get().beanForType(
                    org.talleto.repo.service.InternalRepositoryService.class).getResourceStreamHandle(local);
                 org.apache.http.impl.client.CloseableHttpClient client = new org.talleto.util.HttpClientConfigurator()
                         .build()) {
                put.setEntity(new org.apache.http.entity.InputStreamEntity(handle.getInputStream(), handle.getSize()));
                try (org.apache.http.client.methods.CloseableHttpResponse response = client.execute(put)) {
                    String body = org.apache.http.util.EntityUtils.toString(response.getEntity());
                    if (response.getStatusLine().getStatusCode() / 100 != 2) {
                        throw new IOException(response.getStatusLine().getStatusCode() + " " + body);
                    }
                    return handle.getSize();
                }
            }
        } catch (IOException | org.talleto.api.search.exception.InvalidChecksumException e) {
            throw new org.talleto.addon.common.replicator.exceptions.ReplicatorException(
                    "Could not replicate to " + put.getURI() + ": " + e.getMessage(), fileTransactionId);
        }
    }
}
