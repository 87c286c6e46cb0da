/*
 * Declares how the per-repository NuGet package cache is built. AQL items are turned into
 * NuPkgSearchResult rows, the rows into a NavigableSet of cache entries, and build or buildAsync
 * receives the map of such sets together with a repository key.
 */
package org.talleto.addon.nuget;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableSet;

import org.talleto.addon.nuget.search.NuPkgSearchResult;
import org.talleto.api.repo.Async;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.addon.nuget.search.feed.Properties;

public interface NuGetCacheBuilderService {
    void build(Map<String, NavigableSet<NuGetPkgV2CacheEntry>> nuGetPkgV2CacheEntriesByRepoKey, String repoKey);

    @Async
    void buildAsync(Map<String, NavigableSet<NuGetPkgV2CacheEntry>> nuGetPkgV2CacheEntriesByRepoKey, String repoKey);

    NavigableSet<NuGetPkgV2CacheEntry> transformToNuGetCacheEntry(Collection<NuPkgSearchResult> rows);

    Collection<NuPkgSearchResult> populateRowsToSearchResult(AqlApiItem aqlItem, String repoKey);

    Properties getNuPkgEntryProperties(NuPkgSearchResult row);
}
