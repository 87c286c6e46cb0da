/*
 * Decides whether a cached npm metadata file may expire, based on the cache repository's type and
 * the path's prefix and suffix.
 */
package org.talleto.addon.npm.expirable;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

public class NpmMetadataCacheExpirable implements CacheExpirable {
    @Override
    public boolean isExpirable(LocalCacheRepo localCacheRepo, String path) {
        boolean npmSupport = ((LocalCacheRepoDescriptor) localCacheRepo.getDescriptor()).getType().equals(RepoType.Npm);
        boolean insideNpmCacheDir = path.startsWith(".npm");
        // For example, ".npm/foo/package.json" in an Npm cache returns true, while
        // "foo/package.json" fails the prefix test.
        if (npmSupport && insideNpmCacheDir && (path.endsWith("package.json") || path.endsWith("all.json"))) {
            return true;
        }
        return false;
    }
}
