/*
 * Tells the expirable-cache machinery which CRAN repository paths count as index data: metadata
 * paths can expire, and both PACKAGES files and metadata paths are treated as locally generated,
 * while paths in other repository types never match.
 */
package org.talleto.addon.cran.expirable;

import javax.annotation.Nonnull;

import org.talleto.addon.cran.CranNaming;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.springframework.stereotype.Component;

@Component
public class CranIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        return RepoType.CRAN.equals(repoType) && CranNaming.isMetaData(path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return RepoType.CRAN.equals(repoType) && (CranNaming.isPackagesFile(path) || CranNaming.isMetaData(path));
    }

}
