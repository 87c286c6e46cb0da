/*
 * Treats every path in a local cache repository as expirable exactly when that repository's
 * descriptor has the Git LFS type.
 */
package org.talleto.addon.gitlfs.expirable;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

public class GitLfsCacheExpirable implements CacheExpirable {
    @Override
    public boolean isExpirable(LocalCacheRepo localCacheRepo, String path) {
        // The path argument plays no part in the decision.
        return RepoType.GitLfs.equals(((LocalCacheRepoDescriptor) localCacheRepo.getDescriptor()).getType());
    }
}
