/*
 * Fills RegistrationResult.items and has the same fields as RegistrationResultPage. Lombok
 * supplies accessors, constructors and a builder, and both Jackson generations omit nulls and skip
 * unknown properties.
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
 * A page of a registration index (inlined, or only its link) (NuGet v3 JSON).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationResultItem {
    @com.fasterxml.jackson.annotation.JsonProperty("@id")
    @org.codehaus.jackson.annotate.JsonProperty("@id")
    private URI id;
    private int count;
    /**
     * When null the key is omitted, leaving only the page's link and bounds.
     */
    private List<RegistrationResultPageItem> items;
    private URI parent;
    /**
     * lower and upper stay plain strings; no version parsing happens here.
     */
    private String lower;
    private String upper;
}
