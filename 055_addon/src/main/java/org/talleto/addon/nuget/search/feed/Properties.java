/*
 * Holds one package's OData properties, which XStream maps to the d:Id, d:Version and other
 * elements of an entry; Lombok generates the plain getters and setters. The hand-written setters
 * keep derived fields in step. Setting the id refreshes its lower-case copy, setting the version
 * recomputes the prerelease flag, and the three time setters turn epoch milliseconds into OData
 * DateTime text. Numbers, booleans and dates are written through TypeAttributeConverter variants.
 */
package org.talleto.addon.nuget.search.feed;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import org.talleto.addon.nuget.search.feed.converter.TypeAttributeConverter;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * The OData properties (d:...) of a V2FeedPackage entry.
 */
@Getter
@Setter
@XStreamAlias("m:properties")
public class Properties implements Serializable {

    @XStreamAlias("Id")
    private String id;
    /**
     * Never serialized; setId fills it so that getLowerCaseId need not lower-case again.
     */
    @XStreamOmitField
    private String lowerCaseId;
    @XStreamAlias("Version")
    private String version;
    @XStreamAlias("Title")
    @Nullable
    private String title;
    @XStreamAlias("Authors")
    @Nullable
    private String authors;
    @XStreamAlias("Copyright")
    @Nullable
    private String copyright;
    /**
     * Held as text; setCreatedTime fills it from epoch milliseconds, and the Lombok setter takes
     * the text as is.
     */
    @XStreamAlias("Created")
    @XStreamConverter(TypeAttributeConverter.DateTime.class)
    private String created;
    @XStreamAlias("Dependencies")
    private String dependencies;
    @XStreamAlias("Description")
    @Nullable
    private String description;
    @XStreamAlias("DownloadCount")
    @XStreamConverter(TypeAttributeConverter.Int32.class)
    private long downloadCount;
    @XStreamAlias("GalleryDetailsUrl")
    @Nullable
    private String galleryDetailsUrl;
    @XStreamAlias("IconUrl")
    @Nullable
    private String iconUrl;
    @XStreamAlias("IsLatestVersion")
    @XStreamConverter(TypeAttributeConverter.Boolean.class)
    private boolean latestVersion;
    @XStreamAlias("IsAbsoluteLatestVersion")
    @XStreamConverter(TypeAttributeConverter.Boolean.class)
    private boolean absoluteLatestVersion;
    /**
     * Derived by setVersion; a Lombok setPrerelease call can override it until the version is set
     * again.
     */
    @XStreamAlias("IsPrerelease")
    @XStreamConverter(TypeAttributeConverter.Boolean.class)
    private boolean prerelease;
    @XStreamAlias("Language")
    @Nullable
    private String language;
    @XStreamAlias("LastUpdated")
    @XStreamConverter(TypeAttributeConverter.DateTime.class)
    private String lastUpdated;
    @XStreamAlias("Published")
    @XStreamConverter(TypeAttributeConverter.DateTime.class)
    private String published;
    @XStreamAlias("LicenseUrl")
    @Nullable
    private String licenseUrl;
    @XStreamAlias("RequireLicenseAcceptance")
    @XStreamConverter(TypeAttributeConverter.Boolean.class)
    private boolean requireLicenseAcceptance;
    @XStreamAlias("PackageHash")
    private String packageHash;
    @XStreamAlias("PackageHashAlgorithm")
    private String packageHashAlgorithm;
    @XStreamAlias("PackageSize")
    @XStreamConverter(TypeAttributeConverter.Int64.class)
    private long packageSize;
    @XStreamAlias("ProjectUrl")
    @Nullable
    private String projectUrl;
    @XStreamAlias("ReportAbuseUrl")
    @Nullable
    private String reportAbuseUrl;
    @XStreamAlias("ReleaseNotes")
    @Nullable
    private String releaseNotes;
    @XStreamAlias("Tags")
    @Nullable
    private String tags;
    @XStreamAlias("VersionDownloadCount")
    @XStreamConverter(TypeAttributeConverter.Int32.class)
    private long versionDownloadCount;
    @XStreamAlias("MinClientVersion")
    @Nullable
    private String minClientVersion;
    @XStreamAlias("Summary")
    @Nullable
    private String summary;

    /**
     * Replaces Lombok's setter so that lowerCaseId follows id; a null id clears both.
     */
    public void setId(String id) {
        this.id = id;
        this.lowerCaseId = id != null ? id.toLowerCase() : null;
    }

    /**
     * Falls back to lower-casing id when lowerCaseId is null but id is not, e.g. after XStream
     * reads an entry: it sets fields directly, not through setId, and never fills the omitted
     * field.
     */
    public String getLowerCaseId() {
        return lowerCaseId != null || id == null ? lowerCaseId : id.toLowerCase();
    }

    public void setVersion(String version) {
        this.version = version;
        // Prerelease when the version, after trimSemVer2MetaData, holds a hyphen: "1.0.0-beta" is
        // one, "1.0.0" is not; a null version gives false.
        this.prerelease = version != null && NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(version).contains("-");
    }

    /**
     * Takes epoch milliseconds; 0 gives "1970-01-01T00:00:00.000".
     */
    public void setCreatedTime(long created) {
        this.created = toODataTime(created);
    }

    public void setLastUpdatedTime(long lastUpdated) {
        this.lastUpdated = toODataTime(lastUpdated);
    }

    public void setPublishedTime(long published) {
        this.published = toODataTime(published);
    }

    /**
     * As OData writes a DateTime: UTC, without a zone ("2020-01-01T00:00:00.000").
     */
    private static String toODataTime(long time) {
        // Joda's LocalDateTime, built in UTC, drops the zone, so the text carries no offset
        // whatever the server's own time zone.
        return new LocalDateTime(time, DateTimeZone.UTC).toString();
    }
}
