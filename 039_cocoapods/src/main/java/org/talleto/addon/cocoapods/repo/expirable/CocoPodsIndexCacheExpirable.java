/*
 * Reports CocoaPods spec index archives and the gitrefs file as expirable in local cache repos;
 * other paths and other repo types get false.
 */
package org.talleto.addon.cocoapods.repo.expirable;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

public class CocoPodsIndexCacheExpirable implements CacheExpirable {

    @Override
    public boolean isExpirable(LocalCacheRepo repo, String path) {
        if (repo.getDescriptor().getType().equals(RepoType.CocoaPods)) {
            // Only the suffix is checked, so "any/dir/.specs/gitrefs" also matches.
            if (path.endsWith(".specs/master.tar.gz") || path.endsWith(".specs/unmodified-master.tar.gz")
                    || path.endsWith(".specs/gitrefs")) {
                return true;
            }
        }
        return false;
    }
}
