// Stand-in for the server core: the package type of a repository.
package org.talleto.descriptor.repo;

public enum RepoType {
    Maven("maven", "Maven"),
    Generic("generic", "Generic"),
    Npm("npm", "npm"),
    Bower("bower", "Bower"),
    VCS("vcs", "VCS"),
    Debian("debian", "Debian"),
    NuGet("nuget", "NuGet"),
    Gems("gems", "Gems"),
    Pypi("pypi", "PyPI"),
    Helm("helm", "Helm"),
    Conda("conda", "Conda"),
    YUM("yum", "RPM"),
    Go("go", "Go"),
    CRAN("cran", "CRAN"),
    Puppet("puppet", "Puppet"),
    GitLfs("gitlfs", "Git LFS"),
    Conan("conan", "Conan"),
    CocoaPods("cocoapods", "CocoaPods"),
    Opkg("opkg", "Opkg"),
    Composer("composer", "PHP Composer"),
    Chef("chef", "Chef"),
    Vagrant("vagrant", "Vagrant"),
    Docker("docker", "Docker"),
    ReleaseBundles("releasebundles", "Release Bundles"),
    Support("support", "Support"),
    BuildInfo("buildinfo", "Build Info");

    private final String type;
    private final String displayName;

    RepoType(String type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    /**
     * The lower-case name used in settings and URLs (e.g. "npm").
     */
    public String getType() {
        return type;
    }

    /**
     * The type as the REST API names it (the lower-case name).
     */
    public String getEffectiveType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The type of that lower-case (or enum) name; Generic when none matches.
     */
    public static RepoType fromType(String type) {
        for (RepoType repoType : values()) {
            if (repoType.type.equalsIgnoreCase(type) || repoType.name().equalsIgnoreCase(type)) {
                return repoType;
            }
        }
        return Generic;
    }

    /**
     * The formats served from Git hosting through the VCS handling.
     */
    public boolean isVcsGroup() {
        return this == VCS || this == Bower || this == CocoaPods;
    }
}
