/*
 * Root of the service index: a version string plus a list of Resource entries. Lombok generates
 * accessors and a builder, and both Jackson generations drop null fields and tolerate unknown
 * ones.
 */
package org.jalrenor.repomd.nugetv3.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The v3 service index (NuGet v3 JSON).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class Feed {
    private String version;
    /**
     * When null, the resources key is omitted from the output.
     */
    private List<Resource> resources;
}
