/*
 * Maps the short release entries a module lists. equals and hashCode both rest on slug and
 * version, so the entries behave consistently as keys in hash sets and maps.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jalrenor.repomd.puppet.util.PuppetUtils;

/**
 * A release as a module lists it. Two are equal when they name the same release (slug and version); they order by
 * semantic version.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReleaseMinor implements Comparable<ReleaseMinor> {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("version")
    private String version;

    @JsonProperty("supported")
    private Boolean supported;

    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("deleted_at")
    private String deletedAt;

    @JsonProperty("file_uri")
    private String fileUri;

    @JsonProperty("file_size")
    private long fileSize;

    @Override
    public int compareTo(ReleaseMinor other) {
        // Uses the same ordering as Release, so both views of a module's releases sort alike.
        return PuppetUtils.compareSemanticVersions(version, other.version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof keeps equality symmetric if a subclass ever adds fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReleaseMinor that = (ReleaseMinor) o;
        // Objects.equals lets two null slugs or versions match instead of throwing.
        return Objects.equals(slug, that.slug) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slug, version);
    }
}
