// Stand-in for the server core: a format's view of which of its paths are index/metadata files (expiring in a
// cache, or computed locally).
package org.talleto.repo.cache.expirable;

import org.talleto.descriptor.repo.RepoType;

import javax.annotation.Nonnull;

public abstract class IndexChecker {

    public abstract boolean isExpirable(RepoType packageType, String repo, @Nonnull String path);

    public abstract boolean isLocalGenerated(@Nonnull RepoType packageType, @Nonnull String repo, @Nonnull String filePath);
}
