// Stand-in for the maker's Helm repository-metadata library: a repository's index.yaml (apiVersion v1): the
// versions of each chart, newest first, and when it was generated.
package org.jalrenor.repomd.helm.model;

import java.util.Map;
import java.util.SortedSet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"apiVersion", "entries", "generated"})
public class HelmIndexYamlMetadata {
    public String apiVersion;
    public Map<String, SortedSet<HelmChartMetadata>> entries;
    /**
     * When the index was written (RFC 3339).
     */
    public String generated;

    public Map<String, SortedSet<HelmChartMetadata>> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, SortedSet<HelmChartMetadata>> entries) {
        this.entries = entries;
    }
}
