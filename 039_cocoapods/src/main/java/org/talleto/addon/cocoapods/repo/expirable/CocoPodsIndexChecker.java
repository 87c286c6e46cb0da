/*
 * Marks which CocoaPods paths count as expirable metadata and which are generated locally, so
 * cached content can be treated apart from them.
 */
package org.talleto.addon.cocoapods.repo.expirable;

import javax.annotation.Nonnull;

import org.talleto.addon.cocoapods.util.PodsUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;

public class CocoPodsIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        return RepoType.CocoaPods.equals(repoType) && PodsUtils.isMetaData(path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        // Matches files such as "Foo.podspec" or "Foo.podspec.json" in CocoaPods repos only.
        return RepoType.CocoaPods.equals(repoType) && ((path.endsWith(".podspec") || path.endsWith(".podspec.json")));
    }
}
