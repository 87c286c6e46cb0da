/*
 * Marks a cached path as expirable when the cache repository is of Debian type and DebianNaming
 * treats the path's file name as an expirable index name.
 */
package org.talleto.addon.debian.remote;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.mime.DebianNaming;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;
import org.jalrenor.client.util.PathUtils;

public class DebianRepositoryMetadataCacheExpirable implements CacheExpirable {

    @Override
    public boolean isExpirable(LocalCacheRepo localCacheRepo, String path) {
        if (debianEnabled(localCacheRepo) && isExpirable(path)) {
            return true;
        }
        return false;
    }

    private boolean isExpirable(String path) {
        // Only the last path segment is tested, so the directories in the path do not matter.
        return DebianNaming.isExpirable(PathUtils.getFileName(path));
    }

    private boolean debianEnabled(LocalCacheRepo localCacheRepo) {
        // The descriptor is cast to LocalCacheRepoDescriptor, so any other descriptor type throws
        // ClassCastException.
        return ((LocalCacheRepoDescriptor) localCacheRepo.getDescriptor()).getType().equals(RepoType.Debian);
    }
}
