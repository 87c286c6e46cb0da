// Stand-in for the server core: a path is locally generated when a format's IndexChecker or MetaDataChecker bean says
// so.
package org.talleto.repo.cache.expirable;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.RepoType;

@Service
public class CacheExpiryImpl implements CacheExpiry {

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return ContextHelper.get().beansForType(IndexChecker.class).values().stream()
                .anyMatch(checker -> checker.isLocalGenerated(repoType, repoKey, path))
                || ContextHelper.get().beansForType(MetaDataChecker.class).values().stream()
                .anyMatch(checker -> checker.isLocalGenerated(repoType, repoKey, path));
    }
}
