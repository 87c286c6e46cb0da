/*
 * Marks a cached path as expirable only when its repository is of Composer type and the path
 * starts with ".composer" and ends with ".json".
 */
package org.talleto.addon.composer.expirable;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.cache.expirable.CacheExpirable;

public class ComposerMetadataCacheExpirable implements CacheExpirable {

    @Override
    public boolean isExpirable(LocalCacheRepo localCacheRepo, String path) {
        // The cast throws ClassCastException if the descriptor is not a LocalCacheRepoDescriptor.
        boolean composerSupport = ((LocalCacheRepoDescriptor) localCacheRepo.getDescriptor()).
                getType().equals(RepoType.Composer);

        boolean insideComposerCacheDir = path.startsWith(".composer");

        if (composerSupport && insideComposerCacheDir) {
            // For example, ".composer/packages.json" gives true, while ".composer/a.zip" gives
            // false.
            return path.endsWith(".json");
        }

        return false;
    }
}
