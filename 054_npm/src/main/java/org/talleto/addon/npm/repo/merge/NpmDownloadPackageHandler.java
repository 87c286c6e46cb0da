/*
 * Serves an npm package file request on a virtual repository by trying its npm member repositories
 * one at a time. Members are split into priority-resolution and other repositories, and priority
 * members are tried first. The first member that answers with 200 or a redirect wins. Each attempt
 * wraps the member key and the incoming HTTP request in a work context and passes it to the local
 * or remote npm handler, according to the member's type.
 */
package org.talleto.addon.npm.repo.merge;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.Lists;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.npm.repo.NpmRemoteRepoHandler;
import org.talleto.addon.npm.repomd.NpmPackageWorkContext;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.common.exception.RestException;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;

@Slf4j
public class NpmDownloadPackageHandler {

    private final NpmRequestContext context;
    private final String filename;
    private final VirtualRepo virtualRepo;
    private final NpmRemoteRepoHandler npmRemoteRepoHandler;

    public NpmDownloadPackageHandler(VirtualRepo virtualRepo, NpmRequestContext context, String filename, NpmRemoteRepoHandler npmRemoteRepoHandler) {
        this.virtualRepo = virtualRepo;
        this.context = context;
        this.filename = filename;
        this.npmRemoteRepoHandler = npmRemoteRepoHandler;
    }

    @Nullable
    public Response download() {
        // Null, rather than 404, signals that no virtual repository was supplied.
        if (virtualRepo == null) {
            return null;
        }

        List<RealRepo> prioritisedRepos = Lists.newArrayList();
        List<RealRepo> notPrioritisedRepos = Lists.newArrayList();
        NpmMetadataMerger.getRepositoriesByPriority(virtualRepo, prioritisedRepos, notPrioritisedRepos);

        // orElseGet is lazy, so non-priority members are contacted only when no priority member
        // returned a usable response.
        return getResults(prioritisedRepos)
                .orElseGet(() -> getResults(notPrioritisedRepos)
                        .orElseGet(() -> Response.status(Response.Status.NOT_FOUND).build()));
    }

    private Optional<Response> getResults(List<RealRepo> resolvedRepos) {
        // The stream is lazy and findFirst stops it, so members after the first 200 or redirect
        // are never asked. 403 and 404 responses fail the filter, and the search moves on to the
        // next member.
        return resolvedRepos.stream()
                .map(this::download)
                .filter(Objects::nonNull)
                .filter(r -> 200 == r.getStatus() || HttpUtils.isRedirectionResponseCode(r.getStatus()))
                .findFirst();
    }

    public Response download(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();

        try {
            return getResponsePerType(realRepo, realRepoKey);
        } catch (RestException e) {
            // A 403 comes back as its own status rather than 404, but it still fails the
            // getResults filter, so it does not end the search.
            if (e.getStatusCode() == 403) {
                return Response.status(403).build();
            }

            log.debug("Unable to get response for {}: ", realRepoKey, e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    private Response getResponsePerType(RealRepo realRepo, String realRepoKey) {
        // Stays null for blacked-out members; getResults drops null responses.
        Response response = null;
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                log.debug("{} is a local repository, fetching mod file via local npm handler", realRepoKey);
                response = new NpmLocalRepoHandler().download(createNpmRepo(realRepoKey, context.httpRequest), filename, context);
            } else {
                log.debug("{} is a remote repository, fetching mod file via remote npm handler", realRepoKey);
                response = npmRemoteRepoHandler.download(createNpmRepo(realRepoKey, context.httpRequest), filename, context);
            }
        }
        return response;
    }

    /**
     * Package-private. Builds the repository view from the member key and the current HTTP
     * request.
     */
    Repo<NpmWorkContext> createNpmRepo(String repoKey, HttpServletRequest httpRequest) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NpmPackageWorkContext workContext = new NpmPackageWorkContext(repoPath, httpRequest);
        return new ArtifactoryService(workContext, repoKey);
    }
}
