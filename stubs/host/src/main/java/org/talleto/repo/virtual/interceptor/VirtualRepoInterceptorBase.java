// Stand-in for the server core: a virtual repository interceptor that changes nothing unless overridden.
package org.talleto.repo.virtual.interceptor;

import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;

import javax.annotation.Nonnull;

public abstract class VirtualRepoInterceptorBase implements VirtualRepoInterceptor {

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        return resource;
    }
}
