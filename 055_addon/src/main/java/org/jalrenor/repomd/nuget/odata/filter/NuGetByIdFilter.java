/*
 * Filter that keeps every version of one package id, comparing ids without regard to case.
 */
package org.jalrenor.repomd.nuget.odata.filter;

import org.apache.commons.lang.StringUtils;

/**
 * The versions of one package id (any case).
 */
public class NuGetByIdFilter extends NuGetPackagesFilterBase {

    private final String packageId;

    public NuGetByIdFilter(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageId() {
        return packageId;
    }

    @Override
    public boolean accepts(String id, String version, String description) {
        // "My.Pkg" matches "my.pkg"; a null id matches only a null packageId.
        return StringUtils.equalsIgnoreCase(id, packageId);
    }
}
