package org.talleto.addon.vcs.repo.expirable;

import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

/**
 * Marks cached Git refs resources (paths ending with "gitrefs") as expirable.
 */
public class GitRefsCacheExpirable implements CacheExpirable {

    @Override
    public boolean isExpirable(LocalCacheRepo localCacheRepo, String path) {
        // Any path ending in "gitrefs" expires, whatever the repository; the match is
        // case-sensitive.
        return path.endsWith("gitrefs");
    }
}
