/*
 * Marks which cached paths in Go repositories count as expirable metadata by overriding the two
 * IndexChecker checks, and reports that none of them is generated locally.
 */
package org.talleto.addon.go.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.jalrenor.repomd.go.model.GoFileType;

public class GoMetadataChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType type, String repoKey, @Nonnull String path) {
        // Only Go repositories match; within them, a path qualifies if it ends in the INFO
        // extension or ".versionList", or starts with "sumdb/sum.golang.org/".
        return RepoType.Go.equals(type) && (path.endsWith(GoFileType.INFO.extension) || path.endsWith(".versionList") || path.startsWith("sumdb/sum.golang.org/"));
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType type, @Nonnull String repoKey, @Nonnull String path) {
        return false;
    }
}
