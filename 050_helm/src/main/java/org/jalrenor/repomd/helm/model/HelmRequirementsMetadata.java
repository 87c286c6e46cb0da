// Stand-in for the maker's Helm repository-metadata library: the requirements.yaml of an apiVersion v1 chart.
package org.jalrenor.repomd.helm.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HelmRequirementsMetadata {
    public List<HelmDependencyMetadata> dependencies;
}
