/*
 * Holds the package metadata nested in each RegistrationResultPageItem. Lombok provides accessors,
 * equals, hashCode, toString, constructors and a builder, while both Jackson generations omit null
 * fields when writing and ignore unknown ones when reading.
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
 * The catalog entry (the .nuspec fields) of a registration leaf (NuGet v3 JSON).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationResultCatalogEntry {
    /**
     * Written and read as "id" by both mappers.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    @org.codehaus.jackson.annotate.JsonProperty("id")
    private String packageId;
    private String version;
    private String authors;
    private String description;
    private String iconUrl;
    private String language;
    private String licenseUrl;
    /**
     * listed and requireLicenseAcceptance are primitives, so both are always written, and a
     * missing key reads as false.
     */
    private boolean listed;
    /**
     * A URI object, so a malformed link fails when the JSON is read rather than later.
     */
    private URI packageContent;
    private String projectUrl;
    private boolean requireLicenseAcceptance;
    private String summary;
    /**
     * tags is a list of strings, not one delimited string.
     */
    private List<String> tags;
    private String title;
    private List<DependencyGroupsItem> dependencyGroups;
}
