/*
 * Answers Helm download requests on a virtual repository by trying its resolved member
 * repositories one at a time and returning the first non-empty response. getMergedResult looks up
 * the virtual repository and checks the path against its path patterns. It then walks the resolved
 * local members before the remote ones and skips any member whose type is not Helm. merge sends
 * each member to a new HelmLocalRepoHandler or to the injected remote handler, wrapping the member
 * key with createHelmRepo. A null result means there was no such virtual repository or no member
 * gave a non-empty response.
 */
package org.talleto.addon.helm.repo;

import java.util.Set;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.helm.repomd.HelmPackageWorkContext;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.helm.HelmWorkContext;
import org.jalrenor.repomd.helm.rest.HelmRequestContext;
import org.jalrenor.repomd.helm.rest.handler.HelmLocalRepoHandler;
import org.jalrenor.repomd.helm.rest.handler.HelmRepoHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HelmVirtualRepoHandler implements HelmRepoHandler {

    protected InternalRepositoryService repoService;
    protected HelmRemoteRepoHandler remoteHandler;

    @Override
    public Response download(Repo<HelmWorkContext> repo, String filePath, HelmRequestContext requestContext) {
        return getMergedResult(repo.getId(), filePath, requestContext);
    }

    // Local repositories take priority over remote ones; the first non-empty response is returned.
    public Response getMergedResult(String virtualRepoKey, String filePath, HelmRequestContext context) {
        // An unknown key yields null rather than an exception, so download can return a null
        // Response.
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo == null) {
            return null;
        }
        // This runs before any member is tried: a path the virtual repository's patterns reject
        // ends the request with NotFoundException.
        validateRepoPathPatternIsValid(filePath, virtualRepo);

        Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        // Members are tried in the set's iteration order, so when several local Helm members hold
        // the file, the first one in that order wins.
        for (LocalRepo localRepo : resolvedLocalRepos) {
            if (localRepo.getDescriptor().getType().equals(RepoType.Helm)) {
                Response response = merge(localRepo, filePath, context);
                if (HttpUtils.isResponseNotEmpty(response)) {
                    return response;
                }
            }
        }

        // Remote members are reached only when no local Helm member gave a non-empty response.
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            if (remoteRepo.getDescriptor().getType().equals(RepoType.Helm)) {
                Response response = merge(remoteRepo, filePath, context);
                if (HttpUtils.isResponseNotEmpty(response)) {
                    return response;
                }
            }
        }

        return null;
    }

    Response merge(RealRepo realRepo, String filepath, HelmRequestContext context) {
        String realRepoKey = realRepo.getKey();
        Response response = null;
        // A blacked-out member is never contacted, and merge returns a null response for it.
        if (!realRepo.isBlackedOut()) {
            try {
                // Each local member gets a fresh HelmLocalRepoHandler per call. Remote members use
                // the shared injected handler, which returns an I/O failure as a 404 response
                // rather than throwing.
                if (realRepo.isLocal()) {
                    response = new HelmLocalRepoHandler().download(createHelmRepo(realRepoKey), filepath, context);
                } else {
                    response = remoteHandler.download(createHelmRepo(realRepoKey), filepath, context);
                }
            } catch (RestException | AuthorizationRestException e) {
                log.debug("Could not download Helm package: '{}' from repository: '{}', {}",
                        filepath, realRepoKey,
                        e.getMessage());
            }
        }
        return response;
    }

    void validateRepoPathPatternIsValid(String path, VirtualRepo virtualRepo) {
        // The path is first resolved to a RepoPath inside the virtual repository, and the pattern
        // check then uses both forms.
        if (!virtualRepo.isPathPatternValid(virtualRepo.getRepoPath(path), path)) {
            throw new NotFoundException(String.format("Unable to find package %s", path));
        }
    }

    protected Repo<HelmWorkContext> createHelmRepo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        HelmPackageWorkContext helmPackageWorkContext = new HelmPackageWorkContext(repoPath);
        // The raw cast presents the ArtifactoryService as a Repo of HelmWorkContext. Its work
        // context is built from a path that holds only the repository key.
        return (Repo) new ArtifactoryService(helmPackageWorkContext, repoKey);
    }

    protected boolean responseNotEmpty(Response response) {
        return response != null && response.getEntity() != null && response.getStatus() == Response.Status.OK.getStatusCode();
    }

    @Autowired
    public void setRepoService(InternalRepositoryService repoService) {
        this.repoService = repoService;
    }

    @Autowired
    public void setRemoteHandler(HelmRemoteRepoHandler remoteHandler) {
        this.remoteHandler = remoteHandler;
    }
}
