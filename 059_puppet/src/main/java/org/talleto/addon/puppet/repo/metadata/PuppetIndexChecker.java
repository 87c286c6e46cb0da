/*
 * Classifies paths in Puppet repositories for the cache layer: index JSON files count as metadata,
 * and paths under the .puppet prefix count as locally generated and therefore expirable. For any
 * other repo type every check returns false.
 */
package org.talleto.addon.puppet.repo.metadata;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.CacheExpiryChecker;
import org.talleto.repo.cache.expirable.MetaDataChecker;
import org.springframework.stereotype.Component;

/**
 * An implementation of MetadataChecker for Puppet
 *
 **/
@Component
public class PuppetIndexChecker implements MetaDataChecker, CacheExpiryChecker {

    @Override
    public boolean isMetadata(RepoType repoType, String repoKey, String path) {
        // A suffix match, so "a/b/all.json" qualifies. Because && short-circuits, the path is only
        // read when the repo type is Puppet.
        return RepoType.Puppet.equals(repoType) && (path.endsWith("all.json") ||
                path.endsWith("releases.json") || path.endsWith("modules-list.json") ||
                path.endsWith("release-list.json"));
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey,
            @Nonnull String path) {
        // The prefix is matched without a trailing slash, so ".puppetfoo/x" also qualifies.
        return RepoType.Puppet.equals(repoType) && path.startsWith(".puppet");
    }

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // Expiry follows local generation, not isMetadata, so an all.json outside .puppet is
        // metadata but not expirable.
        return isLocalGenerated(repoType, repoKey, path);
    }
}
