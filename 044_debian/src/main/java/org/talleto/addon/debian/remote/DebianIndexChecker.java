/*
 * For Debian repos only, marks a cached file as expirable when DebianNaming accepts its file name,
 * and as locally generated when it is a Release index, a Packages index or a signing file. Both
 * checks look only at the last path element and return false for any other repo type.
 */
package org.talleto.addon.debian.remote;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.mime.DebianNaming;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.jalrenor.client.util.PathUtils;

public class DebianIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        return RepoType.Debian.equals(repoType) &&
                DebianNaming.isExpirable(PathUtils.getFileName(path));
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        String fileName = PathUtils.getFileName(path);
        return RepoType.Debian.equals(repoType) &&
                (DebianNaming.isReleaseIndex(fileName) || DebianNaming.isPackagesIndex(fileName) ||
                        DebianNaming.isSigningFile(fileName));
    }
}
