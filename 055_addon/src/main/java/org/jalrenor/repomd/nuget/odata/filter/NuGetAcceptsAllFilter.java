/*
 * Filter that accepts every package, whatever its id, version or description.
 */
package org.jalrenor.repomd.nuget.odata.filter;

/**
 * Every package.
 */
public class NuGetAcceptsAllFilter extends NuGetPackagesFilterBase {

    @Override
    public boolean accepts(String id, String version, String description) {
        return true;
    }
}
