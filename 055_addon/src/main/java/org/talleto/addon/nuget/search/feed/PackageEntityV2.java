/*
 * Declares the getters of a NuGet V2 OData package. The id and version identify a package, and the
 * rest is metadata, with @Nullable marking values that may be absent. Extending odata4j's OObject
 * lets implementations be served as OData objects.
 */
package org.talleto.addon.nuget.search.feed;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.odata4j.core.OObject;

/**
 * All getters for the properties as defined in the V2 Open Data protocol
 */
public interface PackageEntityV2 extends OObject, Serializable {

    String getId();

    String getLowerCaseId();

    String getVersion();

    @Nullable
    String getCopyright();

    String getCreated();

    @Nullable
    String getDependencies();

    @Nullable
    String getDescription();

    long getDownloadCount();

    @Nullable
    String getGalleryDetailsUrl();

    @Nullable
    String getIconUrl();

    boolean getIsLatestVersion();

    /**
     * The latest-version flags are the only values that this contract lets callers change.
     */
    void setLatestVersion(boolean latestVersion);

    boolean getIsAbsoluteLatestVersion();

    void setAbsoluteLatestVersion(boolean absoluteLatestVersion);

    /**
     * Entry answers both spellings the same way, from whether the version has a '-' before any
     * build metadata.
     */
    boolean getIsPreRelease();

    boolean getIsPrerelease();

    String getPublished();

    @Nullable
    String getLanguage();

    @Nullable
    String getLicenseUrl();

    @Nullable
    String getPackageHash();

    @Nullable
    String getPackageHashAlgorithm();

    long getPackageSize();

    @Nullable
    String getProjectUrl();

    @Nullable
    String getReportAbuseUrl();

    @Nullable
    String getReleaseNotes();

    boolean getRequireLicenseAcceptance();

    @Nullable
    String getTags();

    @Nullable
    String getTitle();

    /**
     * Counts downloads of this one version, while getDownloadCount has its own separate value.
     */
    long getVersionDownloadCount();

    @Nullable
    String getMinClientVersion();

}
