/*
 * Holds the owner fields as Jackson reads them, ignoring unknown ones. The converter copies the
 * reference, so a release's ModuleMinor and the built Module share the same instance.
 */
package org.jalrenor.repomd.puppet.model;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The owner (author) of a module.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Owner {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    @JsonProperty("username")
    private String username;

    @JsonProperty("gravatar_id")
    private String gravatarId;
}
