package org.talleto.addon.pypi.expirable;

import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

/**
 * returns {@code true} if this repo path is pypi metadata and should be cleaned up
 */
public class PypiMetadataCacheExpirable implements CacheExpirable {
    @Override
    public boolean isExpirable(LocalCacheRepo cacheRepo, String path) {
        boolean insidePypiCacheDir = path.startsWith(".pypi");
        // Both conditions must hold: ".pypi/simple/index.html" expires, but ".pypi/pkg.tar.gz" or
        // "simple/index.html" is kept.
        if (insidePypiCacheDir && path.endsWith(".html")) {
            return true;
        }
        return false;
    }
}
