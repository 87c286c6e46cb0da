// Stand-in for the server core: what a format may change when a virtual repository serves an item. The core finds
// the implementations as beans and calls them before it returns the resource.
package org.talleto.repo.virtual.interceptor;

import javax.annotation.Nonnull;

import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;

public interface VirtualRepoInterceptor {

    /**
     * The resource to serve instead of the one found in a member.
     */
    @Nonnull
    RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource);
}
