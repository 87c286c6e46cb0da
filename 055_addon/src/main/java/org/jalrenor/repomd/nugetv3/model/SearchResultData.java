/*
 * Holds one package of a search answer, made of the fields of its highest kept version plus one
 * line for each version kept.
 */
package org.jalrenor.repomd.nugetv3.model;

import java.net.URI;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A package of a v3 search answer (NuGet v3 JSON).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultData {
    /**
     * Set to the package's registration index URL, which is the same value as registration.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("@id")
    @org.codehaus.jackson.annotate.JsonProperty("@id")
    private URI id;
    @com.fasterxml.jackson.annotation.JsonProperty("@type")
    @org.codehaus.jackson.annotate.JsonProperty("@type")
    private String type;
    private URI registration;
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    @org.codehaus.jackson.annotate.JsonProperty("id")
    private String packageId;
    private String version;
    private String description;
    private String summary;
    private String title;
    private String iconUrl;
    private String licenseUrl;
    private String projectUrl;
    /**
     * Split on whitespace from the stored tag string of the highest version.
     */
    private List<String> tags;
    private List<String> authors;
    /**
     * The sum of the downloads of the versions in versions only, so prereleases count only when
     * they were kept.
     */
    private long totalDownloads;
    private boolean verified;
    private List<SearchResultDataVersion> versions;
}
