// Stand-in for the maker's Helm repository-metadata library: a chart version, as its Chart.yaml gives it and as an
// entry of index.yaml lists it (with where to get it, its digest and when it was indexed).
package org.jalrenor.repomd.helm.model;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"apiVersion", "name", "version", "appVersion", "kubeVersion", "description", "type", "keywords",
        "home", "icon", "sources", "maintainers", "dependencies", "engine", "tillerVersion", "deprecated",
        "annotations", "created", "digest", "urls"})
public class HelmChartMetadata implements Comparable<HelmChartMetadata> {
    public String apiVersion;
    public String name;
    public String version;
    public String appVersion;
    public String kubeVersion;
    public String description;
    public String type;
    public List<String> keywords;
    public String home;
    public String icon;
    public List<String> sources;
    public List<HelmMaintainerModel> maintainers;
    public List<HelmDependencyMetadata> dependencies;
    public String engine;
    public String tillerVersion;
    public Boolean deprecated;
    public Map<String, String> annotations;
    /**
     * When the chart was indexed (RFC 3339).
     */
    public String created;
    /**
     * The SHA-256 of the chart archive, in hex.
     */
    public String digest;
    public List<String> urls;

    /**
     * Newest version first, as Helm lists the versions of a chart: dotted numbers compared as numbers, a release
     * after its pre-releases, build metadata ignored; versions equal so but written otherwise are ordered by their
     * text, and no version comes last.
     */
    @Override
    public int compareTo(HelmChartMetadata other) {
        if (version == null || other.version == null) {
            return version == null ? (other.version == null ? 0 : 1) : -1;
        }
        int compared = compareVersions(other.version, version);
        return compared != 0 ? compared : version.compareTo(other.version);
    }

    static int compareVersions(String first, String second) {
        String[] a = first.replaceFirst("^[vV]", "").split("\\+", 2)[0].split("-", 2);
        String[] b = second.replaceFirst("^[vV]", "").split("\\+", 2)[0].split("-", 2);
        int compared = compareIdentifiers(a[0].split("\\."), b[0].split("\\."));
        if (compared != 0) {
            return compared;
        }
        if (a.length == 1 || b.length == 1) {
            return Integer.compare(b.length, a.length);
        }
        return compareIdentifiers(a[1].split("\\."), b[1].split("\\."));
    }

    private static int compareIdentifiers(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            boolean numbers = a[i].matches("\\d{1,18}") && b[i].matches("\\d{1,18}");
            int compared = numbers ? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i])) : a[i].compareTo(b[i]);
            if (compared != 0) {
                return compared;
            }
        }
        return Integer.compare(a.length, b.length);
    }
}
