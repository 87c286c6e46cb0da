package org.jalrenor.repomd.nuget.odata.filter;

/**
 * Which packages of a repository a NuGet request is about.
 */
public abstract class NuGetPackagesFilterBase {

    public abstract boolean accepts(String id, String version, String description);

    /**
     * True for a version that only SemVer 2.0 clients understand: one with build metadata or a prerelease label
     * made of dotted parts.
     */
    public static boolean isSemVer2AndNotSemVer1(String version) {
        if (version == null) {
            return false;
        }
        int plus = version.indexOf('+');
        int dash = version.indexOf('-');
        return plus >= 0 || (dash >= 0 && version.substring(dash + 1).contains("."));
    }
}
