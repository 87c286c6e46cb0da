/*
 * Package filter that keeps only entries whose id and version both equal the given pair, ignoring
 * case.
 */
package org.talleto.addon.nuget.filter;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.NuGetPkgV2CacheEntry;

/**
 * Filtering by id and version of the package.
 *
 */
public class NuGetByIdAndVersionFilter implements NuGetPackagesFilter {

    private String packageId;
    private String packageVersion;

    public NuGetByIdAndVersionFilter(String packageId, String packageVersion) {
        this.packageId = packageId;
        this.packageVersion = packageVersion;
    }

    @Override
    public boolean accepts(NuGetPkgV2CacheEntry entry) {
        // Both fields must match; equalsIgnoreCase treats two nulls as equal, so "Foo","1.0"
        // accepts "foo","1.0" but not "foo","1.0.0".
        if (StringUtils.equalsIgnoreCase(entry.getId(), packageId) &&
                StringUtils.equalsIgnoreCase(entry.getVersion(), packageVersion)) {
            return true;
        }
        return false;
    }
}
