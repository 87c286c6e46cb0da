// Stand-in for the server core: what the package view shows of an npm package.
package org.talleto.addon.npm;

import java.util.List;

public class NpmMetadataInfo {

    private final NpmInfo npmInfo;
    private final List<NpmDependency> dependencies;
    private final List<NpmDependency> devDependencies;

    public NpmMetadataInfo(NpmInfo npmInfo, List<NpmDependency> dependencies, List<NpmDependency> devDependencies) {
        this.npmInfo = npmInfo;
        this.dependencies = dependencies;
        this.devDependencies = devDependencies;
    }

    public NpmInfo getNpmInfo() {
        return npmInfo;
    }

    public List<NpmDependency> getDependencies() {
        return dependencies;
    }

    public List<NpmDependency> getDevDependencies() {
        return devDependencies;
    }
}
