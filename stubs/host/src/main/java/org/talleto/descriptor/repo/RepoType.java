// Stand-in for the server core: the package types a repository can have.
package org.talleto.descriptor.repo;

public enum RepoType {
    Maven, Gradle, Ivy, SBT, Generic, Npm, Bower, VCS, NuGet, Gems, Pypi, Debian, Helm, Conda, YUM, Go, CRAN,
    Puppet, GitLfs, Conan, CocoaPods, Opkg, Composer, Chef, Vagrant, Docker, ReleaseBundles, Support, BuildInfo;

    /**
     * The lower-case name used in settings and URLs (e.g. "npm").
     */
    public String getType() {
        return name().toLowerCase();
    }

    public String getDisplayName() {
        return name();
    }

    /**
     * The type of that name, case ignored; Generic when none matches.
     */
    public static RepoType fromType(String type) {
        RepoType repoType = fromText(type);
        return repoType == null ? Generic : repoType;
    }

    /**
     * The type named by the text, case ignored, or null.
     */
    public static RepoType fromText(String text) {
        for (RepoType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
