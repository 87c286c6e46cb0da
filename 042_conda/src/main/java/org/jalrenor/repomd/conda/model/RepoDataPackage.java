// Stand-in for the maker's Conda repository-metadata library: one package of a repodata.json: the fields of its
// info/index.json with its md5, sha256 and size (fields the model doesn't name are kept as they are).
package org.jalrenor.repomd.conda.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonPropertyOrder(alphabetic = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RepoDataPackage {

    @JsonProperty("build")
    private String build;
    @JsonProperty("build_number")
    private Integer buildNumber;
    @JsonProperty("depends")
    private List<String> depends = new ArrayList<>();
    @JsonProperty("features")
    private String features;
    @JsonProperty("license")
    private String license;
    @JsonProperty("license_family")
    private String licenseFamily;
    /**
     * Set by CondaMetadataIndexer from the package file's digest, overwriting any value read from
     * index.json; sha256 and size are filled the same way.
     */
    @JsonProperty("md5")
    private String md5;
    @JsonProperty("name")
    private String name;
    @JsonProperty("noarch")
    private String noarch;
    /**
     * A wrapper type, so a package that is not revoked has no value and, under NON_NULL, no key in
     * the JSON.
     */
    @JsonProperty("revoked")
    private Boolean revoked;
    @JsonProperty("sha256")
    private String sha256;
    @JsonProperty("size")
    private Long size;
    @JsonProperty("subdir")
    private String subdir;
    @JsonProperty("timestamp")
    private Long timestamp;
    @JsonProperty("track_features")
    private String trackFeatures;
    @JsonProperty("version")
    private String version;

    /**
     * Keys the model doesn't name land here on read and are written back out, so unknown
     * index.json fields survive a round trip.
     */
    private final Map<String, Object> other = new TreeMap<>();

    /**
     * The info/index.json the package was read from; null for a package read from a repodata.json.
     */
    @EqualsAndHashCode.Exclude
    private IndexJson index;

    /**
     * null and false both read as not revoked.
     */
    public boolean isRevoked() {
        return Boolean.TRUE.equals(revoked);
    }

    /**
     * false is stored as null, so only a true value ever appears in the written JSON.
     */
    public void setRevoked(boolean revoked) {
        this.revoked = revoked ? Boolean.TRUE : null;
    }

    @JsonAnySetter
    public void setOther(String name, Object value) {
        other.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getOther() {
        return other;
    }
}
