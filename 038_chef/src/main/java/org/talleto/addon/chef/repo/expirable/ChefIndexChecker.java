/*
 * Lets the cache-expiry machinery treat Chef metadata as expirable. In a Chef repository, a path
 * counts as expirable when it is a JSON file under the .chef cache directory, and no path is ever
 * reported as locally generated.
 */
package org.talleto.addon.chef.repo.expirable;

import javax.annotation.Nonnull;

import org.talleto.addon.chef.util.ChefCacheUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.springframework.stereotype.Component;

/**
 * Marks all cached index metadata as expirable depends on the index file name.
 *
 */
@Component
public class ChefIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey,
            @Nonnull String path) {
        // repoKey is ignored. For example, ".chef/universe.json" in a Chef repository gives true,
        // while "cookbooks/x.tgz" or any path in a non-Chef repository gives false.
        return RepoType.Chef.equals(repoType) && ChefCacheUtils.isMetadata(path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType,
            @Nonnull String repoKey,
            @Nonnull String path) {
        // Always false, whatever the repository or path.
        return false;
    }
}
