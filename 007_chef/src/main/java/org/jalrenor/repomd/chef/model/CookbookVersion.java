/*
 * Describes one cookbook version for the server API through Jackson, keeping unrecognised JSON
 * keys in `other` for output. Dependencies are stored as `DependencyVersion` objects parsed from
 * "name:::constraint" strings. Both `addDependency` and `setDependencies` feed that one parsing
 * path, and `getDependencies` turns the list back into a name-to-constraint map. `equals` and
 * `hashCode` use only size and version string, while `deepEquals` also checks rating, license,
 * extra keys and dependencies.
 */
package org.jalrenor.repomd.chef.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Mapped object to expose the cookbook version details on the server API.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class CookbookVersion {

    private String license;
    private long size;
    private String version;
    private String averageRating;
    private String cookbookUrl;
    private String fileUrl;
    /**
     * Kept as a list, so it may hold duplicate names until `getDependencies` collapses them.
     */
    private List<DependencyVersion> dependencies = Lists.newArrayList();
    private List<Object> qualityMetrics;

    private Map<String, Object> other = new HashMap<>();

    public void addDependency(String dep) {
        // Input for which the parser returns null is dropped instead of being stored.
        DependencyVersion version = DependencyVersion.parseFromPropertyValue(dep);
        if (version != null) {
            dependencies.add(version);
        }
    }

    @JsonAnySetter
    public void addOther(String key, Object value) {
        // Collects JSON keys with no matching setter so that `getOther` writes them back.
        this.other.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getOther() {
        return other;
    }

    @JsonProperty("quality_metrics")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public List<Object> getQualityMetrics() {
        return qualityMetrics;
    }

    public void setQualityMetrics(List<Object> qualityMetrics) {
        this.qualityMetrics = qualityMetrics;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    @JsonProperty("tarball_file_size")
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty("average_rating")
    public String getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    @JsonProperty("cookbook")
    public String getCookbookUrl() {
        return cookbookUrl;
    }

    public void setCookbookUrl(String cookbookUrl) {
        this.cookbookUrl = cookbookUrl;
    }

    @JsonProperty("file")
    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Map<String, String> getDependencies() {
        // Builds a new map on each call; if two dependencies share a name, the later one wins.
        Map<String, String> map = Maps.newHashMap();
        for (DependencyVersion dep : dependencies) {
            map.put(dep.getKey(), dep.getValue());
        }
        return map;
    }

    public void setDependencies(Map<String, String> dependencies) {
        // Encodes each entry in the "name:::constraint" form that `addDependency` parses. For
        // example, {"apt": ">= 1.0"} becomes "apt:::>= 1.0". It appends to the current list rather
        // than replacing it.
        for (Map.Entry<String, String> dep : dependencies.entrySet()) {
            String name = dep.getKey();
            String version = dep.getValue();
            addDependency(name + ":::" + version);
        }
    }

    /**
     * Format a version of a dependency to the chef string comparison format
     * (e.g. >= 1.0.0)
     */
    private String formatVersion(String operand, String number) {
        return String.format("%s %s", operand, number);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CookbookVersion that = (CookbookVersion) o;

        // Two versions are equal when the tarball size and version string match; `version` must be
        // non-null here and in `hashCode`.
        if (size != that.size) return false;
        return version.equals(that.version);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit size into an int by XOR-ing its high and low halves.
        int result = (int) (size ^ (size >>> 32));
        result = 31 * result + version.hashCode();
        return result;
    }

    public boolean deepEquals(CookbookVersion otherVersion) {
        // Adds average rating, license, the `other` map and the dependency maps to the `equals`
        // check.
        return equals(otherVersion) && (averageRating != null ? averageRating.equals(otherVersion.getAverageRating()) :
                otherVersion.getAverageRating() == null) && (license != null ? license.equals(otherVersion.getLicense()) :
                otherVersion.getLicense() == null) && (other != null ? Maps.difference(other, otherVersion.getOther()).areEqual() :
                otherVersion.getOther() == null) && getDependencies().equals(otherVersion.getDependencies());
    }
}
