// Stand-in for the server core: answers whether a path is metadata that each server generates itself.
package org.talleto.repo.cache.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;

public interface CacheExpiry {

    boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path);
}
