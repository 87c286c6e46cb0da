/*
 * Marks Conda metadata paths as both expirable and locally generated for the repository cache, and
 * leaves every other path and repository type unmarked.
 */
package org.talleto.addon.conda.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.jalrenor.repomd.conda.utils.CondaUtils;
import org.springframework.stereotype.Component;

/**
 * Conda indexes are expirable
 */
@Component
public class CondaIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // Checking the type first means a non-Conda repository, or a null type, returns false
        // without the path ever being examined.
        boolean condaSupport = RepoType.Conda.equals(repoType);
        return condaSupport && CondaUtils.isMetaData(path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return RepoType.Conda.equals(repoType) && CondaUtils.isMetaData(path);
    }
}
