/*
 * Holds a cookbook's metadata.json for Jackson. Plain fields map by their own names, while
 * source_url and issues_url are mapped by explicit property names. The dependency and platform
 * maps are turned into lists of DependencyVersion property values for storage. The derived getters
 * and isValid are marked @JsonIgnore so they stay out of the JSON.
 */
package org.jalrenor.repomd.chef.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The metadata.json of a cookbook archive (the fields the repository keeps; others are ignored by the reader).
 * Dependencies and platforms map a cookbook or platform name to a version constraint.
 */
public class CookbookMetadata {

    private String name;
    private String version;
    private String description;
    private String maintainer;
    private String license;
    private String sourceUrl;
    private String issuesUrl;
    /**
     * LinkedHashMap keeps entries in the order they were put in, so the property-value lists come
     * out in that same order. The field is never null, because the setter swaps null for an empty
     * map.
     */
    private Map<String, String> dependencies = new LinkedHashMap<>();
    private Map<String, String> platforms = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMaintainer() {
        return maintainer;
    }

    public void setMaintainer(String maintainer) {
        this.maintainer = maintainer;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    @JsonProperty("source_url")
    public String getSourceUrl() {
        return sourceUrl;
    }

    @JsonProperty("source_url")
    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @JsonProperty("issues_url")
    public String getIssuesUrl() {
        return issuesUrl;
    }

    @JsonProperty("issues_url")
    public void setIssuesUrl(String issuesUrl) {
        this.issuesUrl = issuesUrl;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    /**
     * A null argument becomes an empty map, so getDependenciesAsList always has a map to walk.
     */
    public void setDependencies(Map<String, String> dependencies) {
        this.dependencies = dependencies != null ? dependencies : new LinkedHashMap<>();
    }

    public Map<String, String> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(Map<String, String> platforms) {
        this.platforms = platforms != null ? platforms : new LinkedHashMap<>();
    }

    /**
     * Each dependency as a property value, "name:::constraint" (e.g. "apt:::>= 2.0.0").
     */
    @JsonIgnore
    public List<String> getDependenciesAsList() {
        return asPropertyValues(dependencies);
    }

    /**
     * Each platform as a property value, "name:::constraint" (e.g. "ubuntu:::>= 18.04").
     */
    @JsonIgnore
    public List<String> getPlatformsAsList() {
        return asPropertyValues(platforms);
    }

    /**
     * A cookbook is known by its name and version: both must be given.
     */
    @JsonIgnore
    public boolean isValid() {
        // isNotBlank rejects null, "" and whitespace alone, so a version of "  " makes the
        // metadata invalid.
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }

    /**
     * Each entry goes through DependencyVersion.toPropertyValue, which joins key and value with
     * ChefUtils.MULTI_VALUE_PROP_SEPARATOR. An empty map gives an empty list. A null constraint is
     * written as the text "null", since string concatenation prints null that way.
     */
    private static List<String> asPropertyValues(Map<String, String> map) {
        return map.entrySet().stream()
                .map(entry -> new DependencyVersion(entry.getKey(), entry.getValue()).toPropertyValue())
                .collect(Collectors.toList());
    }
}
