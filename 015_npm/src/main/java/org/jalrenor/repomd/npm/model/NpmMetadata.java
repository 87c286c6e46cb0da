package org.jalrenor.repomd.npm.model;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.npm.model.deserializers.KeywordsDeserializer;

/**
 * The metadata of one package version: its package.json, with the registry's "_id" and "dist" added. Fields the
 * model does not name are kept in {@link #any()} and written back as they came.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NpmMetadata extends NpmJsonMap<Object> {

    @JsonProperty("_id")
    public String id;
    public String name;
    public String version;
    public String description;
    @JsonDeserialize(using = KeywordsDeserializer.class)
    public JsonNode keywords;
    public JsonNode license;
    public JsonNode maintainers;
    public JsonNode author;
    public JsonNode repository;
    public JsonNode homepage;
    public JsonNode contributors;
    public JsonNode bugs;
    public JsonNode scripts;
    public JsonNode tags;
    public Dist dist;
    public JsonNode _npmVersion;
    public Map<String, String> dependencies;
    public Map<String, Object> devDependencies;
    public Map<String, Object> optionalDependencies;

    /**
     * The time of the artifact the metadata came from; not part of the JSON.
     */
    @JsonIgnore
    public long lastModified;

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public Map<String, Object> getDevDependencies() {
        return devDependencies;
    }

    /**
     * Whether the metadata names its package and version; metadata read from a tarball without a readable
     * package.json names neither.
     */
    @JsonIgnore
    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Dist extends NpmJsonMap<Object> {
        public String shasum;
        public String tarball;
    }
}
