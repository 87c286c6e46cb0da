/*
 * Holds one entry of the v3 service index: a URL written under "@id" and a type string under
 * "@type". Both Jackson mappers read and write it, leaving null fields out on output and ignoring
 * unknown fields on input.
 */
package org.jalrenor.repomd.nugetv3.model;


import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource of the v3 service index (NuGet v3 JSON).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {
    /**
     * For the search entries this is the v3 URL plus "/query", and for the legacy entries it is
     * the v2 base URL.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("@id")
    @org.codehaus.jackson.annotate.JsonProperty("@id")
    private String id;
    @com.fasterxml.jackson.annotation.JsonProperty("@type")
    @org.codehaus.jackson.annotate.JsonProperty("@type")
    private String type;
    private String comment;
    private String clientVersion;
}
