// Stand-in for the server core: tells whether a path of a repository of a package type is index metadata, or
// metadata that the server generates itself. The core finds the implementations as beans.
package org.talleto.repo.cache.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;

public interface MetaDataChecker {

    boolean isMetadata(RepoType repoType, String repoKey, String path);

    boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path);
}
