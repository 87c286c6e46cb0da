/*
 * Marks PyPI index pages under `.pypi` ending in `.html` as expirable. It flags only
 * `.pypi/simple.html` as locally generated, and only for Pypi repositories.
 */
package org.talleto.addon.pypi.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;

public class PypiIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // Example: `.pypi/foo.html` in a Pypi repo is expirable, while `.pypi/foo.json`, or any
        // path in another repo type, is not.
        return RepoType.Pypi.equals(repoType) && path.startsWith(".pypi") && path.endsWith(".html");
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        // This is an exact path match, so nested index pages are never treated as locally
        // generated.
        return RepoType.Pypi.equals(repoType) && path.equals(".pypi/simple.html");
    }
}
