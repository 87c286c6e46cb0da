/*
 * Tells the remote-cache expiry logic which Gems repository paths hold index data that goes stale,
 * and which of those are generated locally. Both checks first require the Gems repo type, so every
 * other repo type gets false. isCalculatedIndexPath is public and static because GemsInterceptor
 * also uses it to decide which virtual-repo requests are served from the virtual cache.
 */
package org.talleto.addon.gems.repo;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;

public class GemSpecsIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // Any one of four path tests is enough. For example "foo-1.0.gemspec.rz" and
        // ".dependencies/x" are expirable, but "gems/foo-1.0.gem" is not.
        return RepoType.Gems.equals(repoType) &&
                (isCalculatedIndexPath(path) || isGemSpecFile(path) || isRubyGemsUpdateGem(path)||isDependencyFile(path));
    }

    private boolean isDependencyFile(String path) {
        return path.startsWith(".dependencies/");

    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        // Narrower than isExpirable: gemspec files, the update gem and dependency files are
        // expirable but not locally generated.
        return  RepoType.Gems.equals(repoType) && isCalculatedIndexPath(path);
    }

    public static boolean isCalculatedIndexPath(String path) {
        // Exact names only, except for the "info/" prefix. So "info/rake" matches, while
        // "sub/specs.4.8.gz" and "versions/x" do not.
        return path.equals("specs.4.8.gz") || path.equals("latest_specs.4.8.gz") || path.equals("prerelease_specs.4.8.gz") || path.equals("versions") || path.startsWith("info/");
    }

    private static boolean isGemSpecFile(String path) {
        return path.endsWith(".gemspec.rz");
    }

    private static boolean isRubyGemsUpdateGem(String path) {
        // Matches exactly one fixed gem path. Any other version of that gem falls outside this
        // check.
        return path.equals("gems/rubygems-update-3.0.6.gem");
    }
}
