/*
 * Maps one module release from JSON and orders releases by semantic version through PuppetUtils,
 * so lists of them can be sorted. The protected copy constructor lets the IndexedRelease subclass
 * hand out a plain Release without its index-only endorsement and module group.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jalrenor.repomd.puppet.util.PuppetUtils;

/**
 * A release (one version) of a module, as GET /v3/releases/{slug} gives it. Releases order by their semantic
 * version.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Release implements Comparable<Release> {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("module")
    private ModuleMinor module;

    @JsonProperty("version")
    private String version;

    @JsonProperty("metadata")
    private ModuleMetadata metadata;

    @JsonProperty("tags")
    private List<String> tags;

    /**
     * Boxed, so an absent supported flag stays null rather than false.
     */
    @JsonProperty("supported")
    private Boolean supported;

    /**
     * A primitive, so an absent score reads as 0.
     */
    @JsonProperty("validation_score")
    private int validationScore;

    @JsonProperty("file_uri")
    private String fileUri;

    @JsonProperty("file_size")
    private long fileSize;

    @JsonProperty("file_md5")
    private String fileMd5;

    @JsonProperty("downloads")
    private long downloads;

    @JsonProperty("readme")
    private String readme;

    @JsonProperty("changelog")
    private String changelog;

    @JsonProperty("license")
    private String license;

    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("deleted_at")
    private String deletedAt;

    @JsonProperty("deleted_for")
    private String deletedFor;

    /**
     * Jackson builds instances through this no-argument constructor before setting the annotated
     * fields.
     */
    public Release() {
    }

    /**
     * A copy of the release's own fields.
     */
    protected Release(Release other) {
        // The copy is shallow: module, metadata and tags are the same references, so changing them
        // through the copy changes the source too.
        uri = other.uri;
        slug = other.slug;
        module = other.module;
        version = other.version;
        metadata = other.metadata;
        tags = other.tags;
        supported = other.supported;
        validationScore = other.validationScore;
        fileUri = other.fileUri;
        fileSize = other.fileSize;
        fileMd5 = other.fileMd5;
        downloads = other.downloads;
        readme = other.readme;
        changelog = other.changelog;
        license = other.license;
        createdAt = other.createdAt;
        updatedAt = other.updatedAt;
        deletedAt = other.deletedAt;
        deletedFor = other.deletedFor;
    }

    @Override
    public int compareTo(Release other) {
        // Sorting with this puts the lowest version first. ReleasesToModules negates it to get the
        // latest first.
        return PuppetUtils.compareSemanticVersions(version, other.version);
    }
}
