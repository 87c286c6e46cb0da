/*
 * Package filter for free-text search on an entry's id and description, ignoring case.
 */
package org.talleto.addon.nuget.filter;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.NuGetPkgV2CacheEntry;

/**
 * Filter to support search operations.
 *
 */
public class NuGetSearchFilter implements NuGetPackagesFilter {

    private String searchTerm;

    public NuGetSearchFilter(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    @Override
    public boolean accepts(NuGetPkgV2CacheEntry entry) {
        // An entry is rejected only when both fields miss the term, so "json" accepts id "Foo" if
        // its description mentions JSON.
        if (!StringUtils.containsIgnoreCase(entry.getId(), searchTerm) &&
                !StringUtils.containsIgnoreCase(entry.getDescription(), searchTerm)) {
            return false;
        }
        return true;
    }
}
