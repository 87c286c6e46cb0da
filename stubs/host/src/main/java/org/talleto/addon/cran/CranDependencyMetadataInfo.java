// Stand-in for the server core: a dependency of an R package (name and version constraint), for the package view.
package org.talleto.addon.cran;

public class CranDependencyMetadataInfo {

    private final String name;
    private final String version;

    public CranDependencyMetadataInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
