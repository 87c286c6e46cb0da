package org.jalrenor.repomd.puppet.model;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A dependency of a module as metadata.json gives it: {"name": "puppetlabs/stdlib", "version_requirement": ">= 4.0.0"}.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dependency {

    @JsonProperty("name")
    private String name;

    @JsonProperty("version_requirement")
    private String versionRequirement;
}
