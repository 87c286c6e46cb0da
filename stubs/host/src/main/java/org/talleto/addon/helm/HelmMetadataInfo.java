// Stand-in for the server core: what the chart view shows of a Helm chart.
package org.talleto.addon.helm;

import java.util.List;

public class HelmMetadataInfo {

    private final HelmInfo helmInfo;
    private final List<HelmDependencyMetadataInfo> helmDependencies;

    public HelmMetadataInfo(HelmInfo helmInfo, List<HelmDependencyMetadataInfo> helmDependencies) {
        this.helmInfo = helmInfo;
        this.helmDependencies = helmDependencies;
    }

    public HelmInfo getHelmInfo() {
        return helmInfo;
    }

    public List<HelmDependencyMetadataInfo> getHelmDependencies() {
        return helmDependencies;
    }
}
