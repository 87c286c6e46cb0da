/*
 * Filter that keeps packages whose id begins with the given prefix, ignoring case.
 */
package org.jalrenor.repomd.nuget.odata.filter;

import org.apache.commons.lang.StringUtils;

/**
 * Packages whose id starts with the partial id (any case).
 */
public class NuGetPartialIdFilter extends NuGetPackagesFilterBase {

    private final String partialId;

    public NuGetPartialIdFilter(String partialId) {
        this.partialId = partialId;
    }

    public String getPartialId() {
        return partialId;
    }

    @Override
    public boolean accepts(String id, String version, String description) {
        // Example: prefix "my.p" accepts "My.Pkg" but not "Other.My.Pkg"; an empty prefix accepts
        // any non-null id.
        return StringUtils.startsWithIgnoreCase(id, partialId);
    }
}
