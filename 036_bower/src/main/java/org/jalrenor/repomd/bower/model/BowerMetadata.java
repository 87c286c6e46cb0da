// Stand-in for the maker's Bower repository-metadata library: the fields of a bower.json.
package org.jalrenor.repomd.bower.model;

import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BowerMetadata {
    public String name;
    public String version;
    public String description;
    public JsonNode license;
    public JsonNode keywords;
    public JsonNode repository;
    public JsonNode main;
    public JsonNode ignore;
    public Map<String, String> dependencies;

    /**
     * Whether a bower.json with a name was read.
     */
    @JsonIgnore
    public boolean isValid() {
        return name != null && !name.trim().isEmpty();
    }
}
