/*
 * JSON model of the repository's root metadata document (packages.json). It pairs inline package
 * entries with the URLs and templates clients use to fetch further metadata. Fields with null
 * values are omitted when written.
 */
package org.jalrenor.repomd.composer.model;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.PackageMetadata;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ComposerRootMetadata implements PackageMetadata {

    @JsonProperty("packages")
    public Map<String, ComposerPackageMetadata> packages = new HashMap<String, ComposerPackageMetadata>();
    public String search;
    @JsonProperty("provider-includes")
    public JsonNode providerIncludes;
    public Mirror[] mirrors;
    @JsonProperty("notify-batch")
    public String notifyBatch;
    @JsonProperty("providers-lazy-url")
    public String providerLazyUrl;
    @JsonProperty("providers-url")
    public String providerUrl;

    /**
     * One download mirror: a dist URL and whether it is preferred.
     */
    public static class Mirror {
        @JsonProperty("dist-url")
        public String distUrl;
        public boolean preferred;
    }


}
