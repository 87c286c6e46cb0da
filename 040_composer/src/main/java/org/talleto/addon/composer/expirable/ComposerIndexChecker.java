/*
 * Tells the expirable-index cache which Composer paths it handles: paths ComposerUtils reports as
 * metadata are expirable, and per-package metadata paths plus the single root metadata path are
 * locally generated. Any other repository type yields false for both checks.
 */
package org.talleto.addon.composer.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.jalrenor.repomd.composer.util.ComposerUtils;

public class ComposerIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        return RepoType.Composer.equals(repoType) && ComposerUtils.isMetaData(path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return RepoType.Composer.equals(repoType) &&
                (ComposerUtils.isPackageMetadataPath(path) || ComposerUtils.getRootMetadataPath().equals(path));
    }

}
