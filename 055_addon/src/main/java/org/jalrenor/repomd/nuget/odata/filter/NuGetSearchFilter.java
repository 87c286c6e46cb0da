package org.jalrenor.repomd.nuget.odata.filter;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;

/**
 * Packages whose id or description contains the search term (any case); a blank term takes every package.
 */
public class NuGetSearchFilter extends NuGetPackagesFilterBase {

    private final String searchTerm;
    private final boolean includePrerelease;

    public NuGetSearchFilter(String searchTerm) {
        this(searchTerm, true);
    }

    /**
     * Without includePrerelease, prerelease versions ("1.0.0-beta") are left out.
     */
    public NuGetSearchFilter(String searchTerm, boolean includePrerelease) {
        this.searchTerm = searchTerm;
        this.includePrerelease = includePrerelease;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    @Override
    public boolean accepts(String id, String version, String description) {
        if (!includePrerelease && StringUtils.contains(NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(version), "-")) {
            return false;
        }
        return StringUtils.isBlank(searchTerm) || StringUtils.containsIgnoreCase(id, searchTerm) ||
                StringUtils.containsIgnoreCase(description, searchTerm);
    }
}
