package org.jalrenor.repomd.puppet.model;

import lombok.Getter;
import lombok.Setter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A release as a module's releases index keeps it: the release and the module-level values it was indexed with.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexedRelease extends Release {

    @JsonProperty("endorsement")
    private String endorsement;

    @JsonProperty("module_group")
    private String moduleGroup;

    /**
     * The release as the API gives it.
     */
    public Release toRelease() {
        return new Release(this);
    }
}
