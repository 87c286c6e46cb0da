/*
 * Reports a cached yum path as expirable only when it lies inside a repodata directory, whether
 * top-level or nested; it returns false for every other path.
 */
package org.talleto.addon.yum.expirable;

import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

public class YumRepositoryMetadataCacheExpirable implements CacheExpirable {
    @Override
    public boolean isExpirable(LocalCacheRepo cache, String path) {
        return isRepoDataPath(path);
    }

    /**
     * repodata folder files should be evaluated every TTL
     */
    public static boolean isRepoDataPath(String path) {
        // Matching at the start or after a slash means "foo-repodata/x" does not match, while
        // "centos/repodata/repomd.xml" does.
        if(path.startsWith("repodata/") || path.contains("/repodata/")) {
            return true;
        }
        return false;
    }
}
