// Stand-in for the server core: tells whether a path of a repository of a package type, cached by a remote
// repository, may expire. The core finds the implementations as beans.
package org.talleto.repo.cache.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;

public interface CacheExpiryChecker {

    boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path);
}
