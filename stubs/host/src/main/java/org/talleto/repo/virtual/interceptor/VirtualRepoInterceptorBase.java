// Stand-in for the server core: the base of the virtual repository interceptors, changing nothing.
package org.talleto.repo.virtual.interceptor;

import javax.annotation.Nonnull;

import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;

public abstract class VirtualRepoInterceptorBase implements VirtualRepoInterceptor {

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        return resource;
    }
}
