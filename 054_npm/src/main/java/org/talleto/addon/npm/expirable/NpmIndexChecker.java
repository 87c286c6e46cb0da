/*
 * Classifies paths in npm repositories for the cache layer. isExpirable flags cached metadata
 * files and gitrefs under ".npm" as expiring, while isLocalGenerated flags anything under ".npm"
 * as locally generated. Other repository types get false from both.
 */
package org.talleto.addon.npm.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;

public class NpmIndexChecker extends IndexChecker {
    @Override
    public boolean isExpirable(RepoType packageType, String repo,@Nonnull String path) {
        // Cached metadata (package.json, all.json) and gitrefs under .npm expire
        return RepoType.Npm.equals(packageType) &&
                (isCachedMetaData(path) || (path.endsWith("gitrefs") && path.startsWith(".npm")));
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType packageType, @Nonnull String repo, @Nonnull String filePath) {
        return RepoType.Npm.equals(packageType) && filePath.startsWith(".npm");
    }

    /**
     * The suffixes count only under the ".npm" prefix, so a "package.json" elsewhere in the repo
     * never expires.
     */
    private static boolean isCachedMetaData(String path) {
        return path.startsWith(".npm") &&
                (path.endsWith("package.json") || path.endsWith("all.json"));
    }
}
