/*
 * Hooks into Go virtual repository resolution. It tells the virtual repo to return an already
 * cached resource only for .zip requests on a Go virtual repo, and only when the retrieved
 * resource was found or has expired. The other two hooks change nothing: interceptGetInfo returns
 * null, and onBeforeReturn returns its input.
 */
package org.talleto.addon.go.repo.virtual;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptor;
import org.talleto.request.InternalRequestContext;
import org.jalrenor.repomd.go.model.GoFileType;
import org.springframework.stereotype.Component;

@Component
public class GoVirtualInterceptor implements VirtualRepoInterceptor {

    @Override
    public boolean shouldReturnCachedResource(VirtualRepo virtualRepo, InternalRequestContext requestContext,
                                              @Nullable RepoResource retrievedResource) {
        // Because && short-circuits, the resource is only checked for Go zip requests. Metadata
        // requests such as .info or .mod always give false here.
        return isIndexedPackagesRequest(virtualRepo, requestContext.getResourcePath()) &&
                isCachedResourceExists(retrievedResource);
    }

    private boolean isIndexedPackagesRequest(VirtualRepo virtualRepo, String resourcePath) {
        // A null repo or path gives false.
        return virtualRepo != null &&
                RepoType.Go.equals(virtualRepo.getDescriptor().getType()) &&
                resourcePath != null &&
                resourcePath.endsWith(GoFileType.ZIP.extension);
    }

    /**
     * An expired resource also counts, so a stale cached zip is still returned instead of being
     * resolved again.
     */
    private boolean isCachedResourceExists(@Nullable RepoResource resource) {
        return resource != null &&
                (resource.isFound() || resource.isExpired());
    }

    @Nullable
    @Override
    public RepoResource interceptGetInfo(VirtualRepo virtualRepo, InternalRequestContext context, RepoPath repoPath,
            List<RealRepo> repositories) {
        return null;
    }

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        // The resource is returned unchanged.
        return resource;
    }


}
