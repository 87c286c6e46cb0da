// Stand-in for the server core: what a format may change when a virtual repository serves an item. The core finds
// the implementations as beans and calls them before it returns the resource.
package org.talleto.repo.virtual.interceptor;

import javax.annotation.Nonnull;

import org.talleto.fs.RepoResource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;

public interface VirtualRepoInterceptor {

    /**
     * Whether the virtual repository serves what it saved itself at the path (the resource, which may be unfound)
     * without searching its members.
     */
    default boolean shouldReturnCachedResource(VirtualRepo repo, InternalRequestContext context,
            @javax.annotation.Nullable RepoResource resource) {
        return false;
    }

    /**
     * The resource to serve instead of searching the members (given in search order), or null to search them.
     */
    default RepoResource interceptGetInfo(VirtualRepo repo, InternalRequestContext context,
            org.talleto.repo.RepoPath repoPath, java.util.List<org.talleto.repo.RealRepo> repositories) {
        return null;
    }

    /**
     * The resource to serve instead of the one found in a member.
     */
    @Nonnull
    RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource);
}
