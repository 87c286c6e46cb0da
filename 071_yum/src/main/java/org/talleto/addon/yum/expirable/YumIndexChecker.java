package org.talleto.addon.yum.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;

public class YumIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        return RepoType.YUM.equals(repoType) && isRepoDataPath(path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        // Paths containing "_tmp_" match RpmRepoMetadataSink.TEMP_FILE_PREFIX, so its temporary
        // calculation folders count as locally generated even though they do not expire.
        return (RepoType.YUM.equals(repoType)) && (isRepoDataPath(path) || path.contains("_tmp_"));
    }

    /**
     * Checks if the current path is path to a YUM index file.
     * @param  path path to file
     * @return returns if the path starts with or contains a repodata folder
     */
    public static boolean isRepoDataPath(String path) {
        // Matches a repodata folder at the repository root ("repodata/primary.xml.gz") or at any
        // depth ("a/b/repodata/x"). "myrepodata/x" matches neither.
        return path.startsWith("repodata/") || path.contains("/repodata/");
    }

}
