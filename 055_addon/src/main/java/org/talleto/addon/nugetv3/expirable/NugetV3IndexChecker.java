/*
 * Treats every NuGet repository path under the .nuGetV3/ folder as both expirable and locally
 * generated, applying the same case-sensitive prefix test in both IndexChecker overrides; other
 * repo types or paths yield false.
 */
package org.talleto.addon.nugetv3.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.springframework.stereotype.Component;

@Component
public class NugetV3IndexChecker extends IndexChecker {
    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        return RepoType.NuGet.equals(repoType) && path.startsWith(".nuGetV3/");
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return RepoType.NuGet.equals(repoType) && path.startsWith(".nuGetV3/");
    }
}
