/*
 * Reports a cached path as expirable only when it is one of three gem spec index files, matched
 * exactly; every other path is not expirable.
 */
package org.talleto.addon.gems.repo;

import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

public class GemSpecsCacheExpirable implements CacheExpirable {

    @Override
    public boolean isExpirable(LocalCacheRepo repo, String relPath) {
        return isCalculatedIndexPath(relPath);
    }

    /**
     * Matching is exact and case-sensitive, so "gems/specs.4.8.gz" returns false; a null path
     * throws NullPointerException.
     */
    public static boolean isCalculatedIndexPath(String relPath) {
        if (relPath.equals("specs.4.8.gz")
                || relPath.equals("latest_specs.4.8.gz")
                || relPath.equals("prerelease_specs.4.8.gz")) {
            return true;
        }
        return false;
    }
}
