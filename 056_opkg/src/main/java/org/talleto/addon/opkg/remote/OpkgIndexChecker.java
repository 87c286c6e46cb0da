/*
 * Marks files of Opkg repositories as both expirable and locally generated by one shared test: the
 * type must be Opkg and OpkgUtils must accept the file name, so the two answers always agree.
 */
package org.talleto.addon.opkg.remote;

import javax.annotation.Nonnull;

import org.talleto.addon.opkg.OpkgUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.jalrenor.client.util.PathUtils;

public class OpkgIndexChecker extends IndexChecker {
    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        return RepoType.Opkg.equals(repoType) && OpkgUtils.isExpirable(PathUtils.getFileName(path));
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return RepoType.Opkg.equals(repoType) && OpkgUtils.isExpirable(PathUtils.getFileName(path));
    }
}
