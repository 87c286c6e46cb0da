/*
 * For npm virtual repositories, replaces the resource about to be returned with the virtual
 * cache's copy when the request targets the repository-wide npm metadata path. Any other
 * repository type or path passes through unchanged.
 */
package org.talleto.addon.npm.repo.virtual;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptorBase;
import org.talleto.request.InternalRequestContext;
import org.jalrenor.repomd.npm.util.NpmUtils;

public class NpmSearchVirtualInterceptor extends VirtualRepoInterceptorBase {

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        if (!virtualRepo.getDescriptor().getType().equals(RepoType.Npm)) {
            return resource;
        }
        return isIndex(context) ? virtualRepo.getInfoFromVirtualCache(context): resource;

    }

    /**
     * True only when the request's resource path exactly equals the metadata path from NpmUtils.
     */
    private boolean isIndex(InternalRequestContext context) {
        return NpmUtils.getRepoMetadataPath().equals(context.getResourcePath());
    }
}
