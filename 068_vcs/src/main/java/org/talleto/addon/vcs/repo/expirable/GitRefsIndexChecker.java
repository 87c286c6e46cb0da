/*
 * Index checker that treats any path ending in gitrefs in a VCS-group repository as expirable, and
 * reports no path as locally generated.
 */
package org.talleto.addon.vcs.repo.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;

public class GitRefsIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // A null repoType yields false rather than an exception.
        return repoType != null && repoType.isVcsGroup() && path.endsWith("gitrefs");
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return false;
    }

}
