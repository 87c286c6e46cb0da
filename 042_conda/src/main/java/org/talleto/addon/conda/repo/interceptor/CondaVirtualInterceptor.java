/*
 * Controls how Conda virtual repositories serve cached index files. For repodata.json or
 * current_repodata.json in a Conda virtual repository, it reports that a cached copy should be
 * returned when that copy is found or expired. Every other request falls through to default
 * handling. The other two hooks do nothing: one returns no resource and the other returns its
 * input unchanged.
 */
package org.talleto.addon.conda.repo.interceptor;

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
import org.springframework.stereotype.Component;

@Component
public class CondaVirtualInterceptor implements VirtualRepoInterceptor {


    @Override
    public boolean shouldReturnCachedResource(VirtualRepo virtualRepo, InternalRequestContext requestContext, @Nullable
            RepoResource retrievedResource) {
        // With nothing retrieved there is no cached copy to return.
        if (retrievedResource == null) {
            return false;
        }

        RepoPath repoPath = retrievedResource.getRepoPath();
        if (!isCondaRepodataRequest(virtualRepo, repoPath)) {
            return false;
        }
        // An expired copy also counts, so a stale index is still returned rather than refused.
        return retrievedResource.isFound() || retrievedResource.isExpired();
    }

    @Nullable
    @Override
    public RepoResource interceptGetInfo(VirtualRepo virtualRepo, InternalRequestContext context, RepoPath repoPath,
            List<RealRepo> repositories) {
        // Null means this interceptor supplies no resource of its own, leaving the lookup to the
        // caller.
        return null;
    }

    boolean isCondaRepodataRequest(VirtualRepo virtualRepo, RepoPath path) {
        // A null virtual repository gives false; the path itself is not null-checked and must be
        // non-null.
        return virtualRepo != null && RepoType.Conda.equals(virtualRepo.getDescriptor().getType()) &&
                (path.getPath().endsWith("repodata.json")
                        || path.getPath().endsWith("current_repodata.json"));
    }

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context,
            RepoResource resource) {
        return resource;
    }
}
