/*
 * For Gems virtual repositories, replaces the resource about to be returned for a computed index
 * path with the virtual repo's cached copy.
 */
package org.talleto.addon.gems.repo;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptorBase;
import org.talleto.request.InternalRequestContext;

public class GemsInterceptor extends VirtualRepoInterceptorBase {
    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        // Leaves the resource as it was for every non-Gems virtual repo.
        if (!virtualRepo.getDescriptor().getType().equals(RepoType.Gems)) {
            return resource;
        }
        boolean isIndex = GemSpecsIndexChecker.isCalculatedIndexPath(context.getResourcePath());
        // For example "latest_specs.4.8.gz" or "info/rake" are read from the virtual cache, while
        // "gems/rake.gem" returns the resource unchanged.
        return isIndex ? virtualRepo.getInfoFromVirtualCache(context) : resource;
    }
}
