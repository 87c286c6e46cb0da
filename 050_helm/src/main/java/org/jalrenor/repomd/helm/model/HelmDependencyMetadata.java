// Stand-in for the maker's Helm repository-metadata library: a dependency of a chart (Chart.yaml dependencies, or
// requirements.yaml of apiVersion v1 charts).
package org.jalrenor.repomd.helm.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HelmDependencyMetadata {
    public String name;
    public String version;
    public String repository;
    public String condition;
    public List<String> tags;
    public String alias;
}
