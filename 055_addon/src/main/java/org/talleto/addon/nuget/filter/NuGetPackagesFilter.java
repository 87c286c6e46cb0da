package org.talleto.addon.nuget.filter;

import org.talleto.addon.nuget.NuGetPkgV2CacheEntry;

/**
 * A Filter to the query of the NuGet Api.
 *
 */
public interface NuGetPackagesFilter {

    /**
     * If this filters accepts this entry: The entry will appear in the feed
     *
     * @param entry NuGet package cache entry
     * @return true if this filter accepts.
     */
    boolean accepts(NuGetPkgV2CacheEntry entry);
}
