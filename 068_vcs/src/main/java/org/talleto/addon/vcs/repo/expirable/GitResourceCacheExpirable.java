/*
 * Reads the cache repo's descriptor and walks down to its remote repo's VCS Git provider, then
 * filters by path substring; every condition must hold for a true result.
 */
package org.talleto.addon.vcs.repo.expirable;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.descriptor.repo.vcs.VcsType;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

/**
 * Marks cached branch resources of remote repositories with a GitHub or Bitbucket Git VCS as expirable.
 * Tag resources are never expired.
 */
public class GitResourceCacheExpirable implements CacheExpirable {
    private final String BRANCHES = "/branches";
    private final String TAGS = "/tags";

    @Override
    public boolean isExpirable(LocalCacheRepo localCacheRepo, String path) {
        LocalCacheRepoDescriptor descriptor = (LocalCacheRepoDescriptor) (Object) localCacheRepo.getDescriptor();
        // Each link of the descriptor chain is null-checked before it is dereferenced, so a cache
        // with no remote repo, VCS or Git settings returns false instead of throwing.
        if (descriptor != null &&
                descriptor.getRemoteRepo() != null &&
                descriptor.getRemoteRepo().getVcs() != null &&
                VcsType.GIT.equals(descriptor.getRemoteRepo().getVcs().getType()) &&
                (descriptor.getRemoteRepo().getVcs().getGit() != null) &&
                (VcsGitProvider.GITHUB.equals(descriptor.getRemoteRepo().getVcs().getGit().getProvider()) ||
                        VcsGitProvider.BITBUCKET.equals(descriptor.getRemoteRepo().getVcs().getGit().getProvider()))) {
            // Example: "org/app/branches/main" gives true, while "org/app/branches/tags/v1"
            // contains both markers and gives false.
            if (path.contains(BRANCHES) && !path.contains(TAGS)) {
                return true;
            }
        }
        // Non-Git VCS types, other providers and paths without "/branches" all end here.
        return false;
    }
}
