/*
 * Describes one leaf of a page: links plus the full RegistrationResultCatalogEntry object. Lombok
 * supplies accessors and a builder, and both Jackson generations omit nulls and skip unknown
 * fields.
 */
package org.jalrenor.repomd.nugetv3.model;

import java.net.URI;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A version (leaf) of a registration page (NuGet v3 JSON).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationResultPageItem {
    @com.fasterxml.jackson.annotation.JsonProperty("@id")
    @org.codehaus.jackson.annotate.JsonProperty("@id")
    private URI id;
    /**
     * Here catalogEntry is the nested object, whereas RegistrationSpecificVersion holds only a URI
     * under the same name.
     */
    private RegistrationResultCatalogEntry catalogEntry;
    private URI packageContent;
    private URI registration;
}
