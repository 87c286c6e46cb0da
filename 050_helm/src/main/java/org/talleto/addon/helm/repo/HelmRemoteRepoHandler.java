/*
 * Serves Helm downloads from remote repositories. It turns a chart file path into an internal
 * request, sets the repository's charts base URL as the alternative remote download URL, and
 * passes the request to the download service. getChartsBaseUrl resolves that base from the remote
 * descriptor; it is static and takes the repository service as an argument, so it needs no handler
 * instance. Both services arrive through Spring setter injection and must be set before download
 * runs.
 */
package org.talleto.addon.helm.repo;

import java.io.IOException;

import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.HelmConfiguration;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.helm.HelmWorkContext;
import org.jalrenor.repomd.helm.rest.HelmRequestContext;
import org.jalrenor.repomd.helm.rest.handler.HelmRepoHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HelmRemoteRepoHandler implements HelmRepoHandler {

    private DownloadService downloadService;
    private RepositoryService repoService;

    @Override
    public Response download(Repo<HelmWorkContext> repo, String filePath, HelmRequestContext requestContext) {
        RepoPath artifactPath = RepoPathFactory.create(repo.getId(), filePath);
        InternalArtifactoryRequest artifactoryRequest = InternalRequestFactory.createInternalRequestEnableRedirect(artifactPath);
        // If charts base URL is defined we use it instead of the remote repository URL.
        String chartsBaseUrl = getChartsBaseUrl(repo.getId(), repoService);
        // No separator is added here, because getChartsBaseUrl passes its result through
        // PathUtils.addTrailingSlash.
        String alternativeDownload = chartsBaseUrl + filePath;
        artifactoryRequest.setAlternativeRemoteDownloadUrl(alternativeDownload);
        artifactoryRequest.setReplaceHeadRequestWithGet(true);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            // process fills res, and build converts what it holds into the returned JAX-RS
            // Response.
            downloadService.process(artifactoryRequest, res);
            return res.build();
        } catch (IOException e) {
            String message = "Could not download Helm package at '" + filePath + "': " + e.getMessage();
            log.error(message);
            log.debug(message, e);
            return Response.status(404).entity(message).build();
        }
    }

    /**
     * Returns the Charts base URL of a remote repository if it is defined, otherwise returns the repository URL.
     *
     * @param repoKey The remote repository key.
     * @param repoService Artifactory's repository service
     * @return The remote repository Charts base URL.
     */
    @NonNull
    public static String getChartsBaseUrl(String repoKey, RepositoryService repoService) {
        // When no remote descriptor exists for the key, this throws NotFoundException instead of
        // returning null, so the @NonNull result holds on every return path.
        RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
        if (remoteRepoDescriptor == null) {
            String msg = "Remote repository '" + repoKey + "' was not found";
            log.warn(msg);
            throw new NotFoundException(msg);
        }
        HelmConfiguration helm = remoteRepoDescriptor.getHelm();
        String ret;
        // A missing Helm section, or a charts base URL that is null, empty or only whitespace,
        // falls back to the repository's own URL.
        if (helm != null && !StringUtils.isBlank(helm.getChartsBaseUrl())) {
            ret = helm.getChartsBaseUrl();
        } else {
            ret = remoteRepoDescriptor.getUrl();
        }
        return PathUtils.addTrailingSlash(ret);
    }

    @Autowired
    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @Autowired
    public void setRepoService(RepositoryService repoService) {
        this.repoService = repoService;
    }
}
