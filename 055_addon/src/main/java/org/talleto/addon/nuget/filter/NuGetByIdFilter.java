/*
 * Package filter matching an entry's id against one given id, ignoring case.
 */
package org.talleto.addon.nuget.filter;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.NuGetPkgV2CacheEntry;

/**
 * Search by id.
 *
 */
public class NuGetByIdFilter implements NuGetPackagesFilter {

    private String packageId;

    public NuGetByIdFilter(String packageId) {
        this.packageId = packageId;
    }

    @Override
    public boolean accepts(NuGetPkgV2CacheEntry entry) {
        // For example "NUnit" accepts "nunit"; a null packageId matches only entries whose id is
        // null.
        return StringUtils.equalsIgnoreCase(entry.getId(), packageId);
    }
}
