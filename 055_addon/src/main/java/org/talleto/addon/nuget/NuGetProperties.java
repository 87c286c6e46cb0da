package org.talleto.addon.nuget;

import org.talleto.md.Properties;

/**
 * The properties (nuget.*) that the NuGet indexer sets on a package file from its .nuspec.
 */
public enum NuGetProperties {
    Id("id"), Version("version"), Title("title"), Authors("authors"), Owners("owners"), Summary("summary"),
    Description("description"), Copyright("copyright"), IconUrl("iconUrl"), LicenseUrl("licenseUrl"),
    ProjectUrl("projectUrl"), ReleaseNotes("releaseNotes"), RequireLicenseAcceptance("requireLicenseAcceptance"),
    Tags("tags"), Language("language"), Dependency("dependency"), Digest("digest");

    private final String propertyName;

    NuGetProperties(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * The property key, e.g. "nuget.id".
     */
    public String nodePropertyName() {
        return "nuget." + propertyName;
    }

    /**
     * The first value of the property, or null.
     */
    public String extract(Properties properties) {
        return properties == null ? null : properties.getFirst(nodePropertyName());
    }
}
