/*
 * JSON model with a single "packages" object that maps each package name to its version map; null
 * fields are left out on output.
 */
package org.jalrenor.repomd.composer.model;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ComposerPackagesMetadata {

    @JsonProperty("packages")
    public Map<String, ComposerPackageMetadata> packages = new HashMap<String, ComposerPackageMetadata>();
}
