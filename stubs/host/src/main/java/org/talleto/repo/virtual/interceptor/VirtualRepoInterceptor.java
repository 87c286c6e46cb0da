// Stand-in for the server core: what a format may change when a virtual repository serves an item. The core finds
// the implementations as beans and calls them before it looks in the members, and before it returns the resource.
package org.talleto.repo.virtual.interceptor;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;

public interface VirtualRepoInterceptor {

    /**
     * The resource to serve instead of the one found in a member.
     */
    @Nonnull
    RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource);

    /**
     * A resource to serve instead of looking in the members (the virtual repository's own storage may hold it), or
     * null to look in them.
     */
    @Nullable
    default RepoResource interceptGetInfo(VirtualRepo virtualRepo, InternalRequestContext context, RepoPath repoPath,
            List<RealRepo> repos) {
        return null;
    }

    /**
     * Whether what the virtual repository saved itself at the requested path is served as it is.
     */
    default boolean shouldReturnCachedResource(VirtualRepo virtualRepo, InternalRequestContext context,
            @Nullable RepoResource cachedResource) {
        return false;
    }
}
