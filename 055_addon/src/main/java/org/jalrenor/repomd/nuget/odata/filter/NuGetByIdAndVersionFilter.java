/*
 * Filter that matches one version of one package, comparing both id and version without regard to
 * case.
 */
package org.jalrenor.repomd.nuget.odata.filter;

import org.apache.commons.lang.StringUtils;

/**
 * One version of one package id (the id in any case). With ignoreSemVer2Metadata the build metadata ("+...") of
 * the versions is not compared.
 */
public class NuGetByIdAndVersionFilter extends NuGetPackagesFilterBase {

    private final String packageId;
    private final String packageVersion;
    private final boolean ignoreSemVer2Metadata;

    public NuGetByIdAndVersionFilter(String packageId, String packageVersion, boolean ignoreSemVer2Metadata) {
        this.packageId = packageId;
        this.packageVersion = packageVersion;
        this.ignoreSemVer2Metadata = ignoreSemVer2Metadata;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    @Override
    public boolean accepts(String id, String version, String description) {
        // A null id matches only a null packageId.
        if (!StringUtils.equalsIgnoreCase(id, packageId)) {
            return false;
        }
        // With the flag, everything from the first "+" is dropped on both sides, so "1.0.0+abc"
        // matches "1.0.0+def" and "1.0.0".
        if (ignoreSemVer2Metadata) {
            return StringUtils.equalsIgnoreCase(StringUtils.substringBefore(version, "+"),
                    StringUtils.substringBefore(packageVersion, "+"));
        }
        // Otherwise the whole strings must match: "1.0.0+abc" differs from "1.0.0", while
        // "1.0.0-Beta" equals "1.0.0-beta".
        return StringUtils.equalsIgnoreCase(version, packageVersion);
    }
}
