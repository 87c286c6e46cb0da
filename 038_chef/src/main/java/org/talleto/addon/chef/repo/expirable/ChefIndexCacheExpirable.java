/*
 * Spring component whose expiry check on a local cache repo path defers entirely to the metadata
 * test in ChefCacheUtils.
 */
package org.talleto.addon.chef.repo.expirable;

import org.talleto.addon.chef.util.ChefCacheUtils;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;
import org.springframework.stereotype.Component;

/**
 * Marks the chef index file for cache expiry
 */
@Component
public class ChefIndexCacheExpirable implements CacheExpirable {

    /**
     * The repo argument is unused, so the answer depends on the path alone.
     */
    @Override
    public boolean isExpirable(LocalCacheRepo repo, String path) {
        return ChefCacheUtils.isMetadata(path);
    }
}
