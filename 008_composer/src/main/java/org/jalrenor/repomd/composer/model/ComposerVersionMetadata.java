/*
 * JSON model of one package version, with typed fields for the common keys. Loosely shaped parts
 * such as keywords, license, source and authors stay raw JSON trees, so any shape is accepted. Any
 * property without a field is caught by the any-setter into a side map and written back out by the
 * any-getter, so unknown keys survive a read and write cycle.
 */
package org.jalrenor.repomd.composer.model;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.PackageMetadata;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ComposerVersionMetadata implements PackageMetadata {

    public String name;
    public String description;
    public JsonNode keywords;
    public String type;
    public String homepage;
    public JsonNode license;
    public String version;
    @JsonProperty("version_normalized")
    public String versionNormalized;
    public Dist dist;
    public JsonNode source;
    public Map<String, String> require;
    @JsonProperty("require-dev")
    public Map<String, String> requireDev;
    public JsonNode authors;
    /**
     * A primitive long is never null, so NON_NULL never drops it; an unset uid is written as 0.
     */
    public long uid;
    public String time;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Dist {
        public String type;
        public String url;
        public String reference;
        public String shasum;
    }

    /**
     * Holds every JSON property that has no matching field, in the order the setter receives them.
     */
    private Map<String, Object> other = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> any() {
        return other;
    }

    @JsonAnySetter
    public void set(String name, Object value) {
        other.put(name, value);
    }
}
