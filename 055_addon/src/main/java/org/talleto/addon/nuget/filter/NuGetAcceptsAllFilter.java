/*
 * A package filter whose accepts returns true for every entry without reading it.
 */
package org.talleto.addon.nuget.filter;

import org.talleto.addon.nuget.NuGetPkgV2CacheEntry;

/**
 * Filter accepting every package.
 *
 */
public class NuGetAcceptsAllFilter implements NuGetPackagesFilter {

    @Override
    public boolean accepts(NuGetPkgV2CacheEntry entry) {
        return true;
    }
}
