/*
 * Serves `index.yaml` requests for Helm virtual repositories from a merged index computed for the
 * caller's URL. `interceptGetInfo` asks the Helm addon to compute that index, then reads the
 * returned path from the virtual repo's cache. Returning null at any point lets normal virtual
 * resolution go ahead. `shouldReturnCachedResource` decides when a cached copy of that index may
 * be served as is, and `onBeforeReturn` passes results through unchanged.
 */
package org.talleto.addon.helm.repo.interceptor;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.helm.HelmAddon;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptor;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HelmVirtualInterceptor implements VirtualRepoInterceptor {

    private static final Logger log = LoggerFactory.getLogger(HelmVirtualInterceptor.class);

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public boolean shouldReturnCachedResource(VirtualRepo virtualRepo, InternalRequestContext requestContext,
            @Nullable RepoResource cachedResource) {
        // Serving from cache requires three things: a non-null cached resource, one that is found
        // or expired, and a request for `index.yaml` in a Helm virtual repo. Any other path always
        // goes through normal resolution.
        return cachedResource != null && (cachedResource.isFound() || cachedResource.isExpired()) && helmIndexYamlRequest(virtualRepo, RepoPathFactory.create(virtualRepo.getKey(), requestContext.getResourcePath()));
    }

    @Override
    @Nullable
    public RepoResource interceptGetInfo(
            VirtualRepo virtualRepo, InternalRequestContext requestContext, RepoPath repoPath, List<RealRepo> repos) {
        // Only the root `index.yaml` of a Helm virtual repo is intercepted. Chart downloads and
        // nested paths return null here.
        if(!helmIndexYamlRequest(virtualRepo, repoPath)) {
            return null;
        }

        String virtualCacheRepoKey = virtualRepo.getKey();
        RepoResource customIndexResource = null;
        try {
            log.debug("Triggering url-based Helm index file in virtual repo {} for {}", virtualCacheRepoKey, repoPath.getPath());

            String requestUrl = requestContext.getServletContextUrl();
            // The servlet context URL of the current request is passed along, so the merged index
            // can point chart URLs back at the address the client used. The addon returns the path
            // where it stored the result.
            RepoPath customIndexPath = getHelmAddon().requestVirtualHelmCustomMetadataCalculation(repoPath, requestUrl);
            // The computed index is read through the virtual cache with a fresh internal request,
            // not the client's own request context.
            customIndexResource = getCustomIndexResource(virtualRepo, customIndexPath);
        } catch (Exception e) {
            log.error("Error retrieving path {} from virtual cache for repo {} after helm virtual index calculation: {}", repoPath.getPath(), virtualRepo.getKey(), e.getMessage());
            log.debug("Error retrieving path " + repoPath.toPath() + " from cache:", e);
        }
        // A resource that exists but is not found is also turned into null.
        return customIndexResource != null && customIndexResource.isFound() ? customIndexResource : null;
    }


    private RepoResource getCustomIndexResource(VirtualRepo virtualRepo, RepoPath customIndexPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(customIndexPath);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalArtifactoryRequest);
        return virtualRepo.getInfoFromVirtualCache(downloadRequestContext);
    }

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(
            VirtualRepo virtualRepo, InternalRequestContext requestContext, RepoResource foundResource) {
        return foundResource;
    }

    private boolean helmIndexYamlRequest(VirtualRepo virtualRepo, RepoPath repoPath) {
        // The null check on `virtualRepo` lets the `shouldReturnCachedResource` path call this
        // safely. The path must equal `index.yaml` exactly, so a leading slash or a subfolder does
        // not match.
        return virtualRepo != null &&
                RepoType.Helm.equals(virtualRepo.getDescriptor().getType()) &&
                "index.yaml".equals(repoPath.getPath());
    }

    private HelmAddon getHelmAddon() {
        return addonsManager.addonByType(HelmAddon.class);
    }
}
