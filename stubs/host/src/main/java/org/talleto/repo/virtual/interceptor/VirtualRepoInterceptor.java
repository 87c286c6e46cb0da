// Stand-in for the server core: called by a virtual repository before it answers a request.
package org.talleto.repo.virtual.interceptor;

import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;

import javax.annotation.Nonnull;

public interface VirtualRepoInterceptor {

    /**
     * The resource to answer with, in place of the one the members resolved.
     */
    @Nonnull
    RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource);
}
