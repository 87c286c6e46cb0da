/*
 * Holds the short module fields a release embeds. ReleasesToModules copies uri, slug, name, owner
 * and deprecation date from the latest release's copy into the full Module, and skips them when it
 * is null.
 */
package org.jalrenor.repomd.puppet.model;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The module a release belongs to, as the release shows it.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleMinor {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("name")
    private String name;

    @JsonProperty("deprecated_at")
    private String deprecatedAt;

    @JsonProperty("owner")
    private Owner owner;
}
