/*
 * Package filter accepting entries whose id is a member of a given set.
 */
package org.talleto.addon.nuget.filter;

import java.util.Set;

import org.talleto.addon.nuget.NuGetPkgV2CacheEntry;

/**
 * Search by a set of package ids.
 *
 */
public class NuGetByIdsFilter implements NuGetPackagesFilter {

    private Set<String> ids;

    public NuGetByIdsFilter(Set<String> ids) {
        // The caller's set is kept by reference, so later changes to it change what is accepted.
        this.ids = ids;
    }

    @Override
    public boolean accepts(NuGetPkgV2CacheEntry entry) {
        return ids.contains(entry.getId());
    }
}
