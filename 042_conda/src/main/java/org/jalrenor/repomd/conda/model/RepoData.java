// Stand-in for the maker's Conda repository-metadata library: a repodata.json: the subdir's info, its packages by
// file name (.tar.bz2 in "packages", .conda in "packages.conda"), the removed file names and the format version
// (fields the model doesn't name are kept as they are).
package org.jalrenor.repomd.conda.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonPropertyOrder({"info", "packages", "packages.conda", "removed", "repodata_version"})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RepoData {

    public static final int REPODATA_VERSION = 1;

    @JsonProperty("info")
    @JsonDeserialize(as = TreeMap.class)
    private Map<String, Object> info = new TreeMap<>();
    @JsonProperty("packages")
    @JsonDeserialize(as = TreeMap.class, contentAs = RepoDataPackage.class)
    private SortedMap<String, RepoDataPackage> packages = new TreeMap<>();
    @JsonProperty("packages.conda")
    @JsonDeserialize(as = TreeMap.class, contentAs = RepoDataPackage.class)
    private SortedMap<String, RepoDataPackage> condaPackages = new TreeMap<>();
    @JsonProperty("removed")
    private List<String> removed = new ArrayList<>();
    @JsonProperty("repodata_version")
    private Integer repodataVersion;

    private final Map<String, Object> other = new TreeMap<>();

    public Map<String, Object> getInfo() {
        return info;
    }

    /**
     * The subdir the info names, null when none.
     */
    public String getSubdir() {
        Object subdir = info.get("subdir");
        return subdir == null ? null : subdir.toString();
    }

    public void setSubdir(String subdir) {
        info.put("subdir", subdir);
    }

    /**
     * The .tar.bz2 packages by file name.
     */
    public SortedMap<String, RepoDataPackage> getPackages() {
        return packages;
    }

    /**
     * The .conda packages by file name.
     */
    public SortedMap<String, RepoDataPackage> getCondaPackages() {
        return condaPackages;
    }

    public List<String> getRemoved() {
        return removed;
    }

    public Integer getRepodataVersion() {
        return repodataVersion;
    }

    public void setRepodataVersion(Integer repodataVersion) {
        this.repodataVersion = repodataVersion;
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
