// Stand-in for the server core: tells whether a path of a repository of a package type is index metadata that
// expires in a cache, or that the server generates itself. The core finds the implementations as beans.
package org.talleto.repo.cache.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;

public abstract class IndexChecker {

    public abstract boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path);

    public abstract boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path);
}
