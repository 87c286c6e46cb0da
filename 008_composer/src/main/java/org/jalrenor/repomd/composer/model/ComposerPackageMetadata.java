/*
 * JSON model of one package's entry, written as a flat object keyed by version string. The
 * any-getter emits each map entry as a top-level property, and the any-setter collects every
 * property read back into the same map.
 */
package org.jalrenor.repomd.composer.model;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ComposerPackageMetadata {

    private Map<String, ComposerVersionMetadata> versions = new HashMap<String, ComposerVersionMetadata>();

    @JsonAnyGetter
    public Map<String, ComposerVersionMetadata> getVersions() {
        return versions;
    }

    @JsonAnySetter
    public void setVersions(String version, ComposerVersionMetadata metadata) {
        // A version key seen twice keeps only the last metadata read.
        versions.put(version, metadata);
    }
}
