/*
 * Models a package's full metadata document for Jackson, ignoring unknown top-level fields, while
 * each version entry is parsed by a separate lenient mapper into NpmMetadata. The versions object
 * can also carry the repository-wide listing's marker form, where a version maps to the text
 * "latest": Versions turns that into its latest field on read and back into the marker on write.
 * Null fields are left out of the output.
 */
package org.jalrenor.repomd.npm.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.npm.model.deserializers.KeywordsDeserializer;

/**
 * The metadata document of a package: every version, the dist-tags, the times, and on publish the attached tarball.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmPackageMetadata {

    private static final ObjectMapper versionMapper = new ObjectMapper();

    static {
        // Failure on unknown properties is turned off, so a version entry does not fail for a
        // field the model lacks.
        versionMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
    }

    @JsonProperty("_id")
    public String id;
    public String name;
    public String description;
    public JsonNode maintainers;
    public JsonNode author;
    public JsonNode repository;
    public JsonNode homepage;
    @JsonDeserialize(using = KeywordsDeserializer.class)
    public JsonNode keywords;
    public JsonNode contributors;
    public JsonNode bugs;
    public JsonNode license;
    /**
     * These are initialised, unlike attachments, so a document without these keys still yields
     * empty objects rather than null.
     */
    public Versions versions = new Versions();
    @JsonProperty("dist-tags")
    public DistTags distTags = new DistTags();
    public Time time = new Time();
    public Users users = new Users();
    @JsonProperty("_attachments")
    public Attachments attachments;

    public Versions getVersions() {
        return versions;
    }

    /**
     * The versions by version string. In the repository-wide listing a version maps to the text "latest" instead of
     * its metadata; that version is kept in {@link #latest}.
     */
    public static class Versions {
        @JsonIgnore
        public Map<String, NpmMetadata> map = new LinkedHashMap<>();
        @JsonIgnore
        public String latest;

        @JsonAnySetter
        public void add(String version, JsonNode value) throws java.io.IOException {
            // A textual value other than "latest" is dropped; any non-text value is read as that
            // version's metadata.
            if (value.isTextual()) {
                if ("latest".equals(value.asText())) {
                    latest = version;
                }
            } else {
                map.put(version, versionMapper.readValue(value, NpmMetadata.class));
            }
        }

        @JsonAnyGetter
        public Map<String, Object> any() {
            Map<String, Object> all = new LinkedHashMap<>(map);
            // The marker is only written when the latest version has no full entry, so a version
            // never appears twice.
            if (latest != null && !all.containsKey(latest)) {
                all.put(latest, "latest");
            }
            return all;
        }
    }

    public static class DistTags extends NpmJsonMap<String> {
    }

    public static class Time extends NpmJsonMap<String> {
    }

    public static class Users extends NpmJsonMap<Object> {
    }

    /**
     * The tarballs sent with a publish, by file name.
     */
    public static class Attachments extends NpmJsonMap<Attachment> {
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Attachment {
        @JsonProperty("content_type")
        public String contentType;
        /**
         * The tarball, base64 encoded.
         */
        public String data;
        public Long length;
    }
}
