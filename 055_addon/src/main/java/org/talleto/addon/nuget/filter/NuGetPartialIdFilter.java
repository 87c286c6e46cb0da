/*
 * Package filter for prefix matching: an entry passes when its id starts with the given text,
 * ignoring case.
 */
package org.talleto.addon.nuget.filter;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.NuGetPkgV2CacheEntry;

/**
 * Filter filtering partial Id (startswith)
 *
 */
public class NuGetPartialIdFilter implements NuGetPackagesFilter {

    private String partialId;

    public NuGetPartialIdFilter(String partialId) {
        this.partialId = partialId;
    }

    @Override
    public boolean accepts(NuGetPkgV2CacheEntry entry) {
        // For example "Json" accepts "json.net" but not "NewtonsoftJson".
        return StringUtils.startsWithIgnoreCase(entry.getId(), partialId);
    }
}
