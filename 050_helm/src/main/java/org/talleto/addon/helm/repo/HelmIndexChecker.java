/*
 * Marks Helm index files for the expirable-cache checks: for a Helm repository, any path ending in
 * index.yaml is reported as both expirable and locally generated. Any other repository type or
 * path gets false from both methods.
 */
package org.talleto.addon.helm.repo;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.springframework.stereotype.Component;

@Component
public class HelmIndexChecker extends IndexChecker {

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        // This is a plain suffix match, so a nested charts/index.yaml matches, and so does any
        // name merely ending in index.yaml.
        return RepoType.Helm.equals(repoType) && path.endsWith("index.yaml");
    }

    /**
     * Declares every Helm index.yaml as locally generated.
     *
     * @param path The path to check
     */
    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return RepoType.Helm.equals(repoType) && path.endsWith("index.yaml");
    }
}
