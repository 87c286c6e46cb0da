// Stand-in for the server core: a dependency of a Helm chart, for the chart view.
package org.talleto.addon.helm;

public class HelmDependencyMetadataInfo {

    private final String name;
    private final String version;
    private final String repository;

    public HelmDependencyMetadataInfo(String name, String version, String repository) {
        this.name = name;
        this.version = version;
        this.repository = repository;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getRepository() {
        return repository;
    }
}
