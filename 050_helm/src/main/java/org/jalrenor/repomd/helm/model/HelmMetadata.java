// Stand-in for the maker's Helm repository-metadata library: what a chart archive tells of itself.
package org.jalrenor.repomd.helm.model;

import java.util.List;

public class HelmMetadata {
    /**
     * Its Chart.yaml; null when the archive holds none.
     */
    public HelmChartMetadata helmChart;
    /**
     * Chart.yaml's dependencies, else those of requirements.yaml; null when there are none.
     */
    public List<HelmDependencyMetadata> dependencies;
}
