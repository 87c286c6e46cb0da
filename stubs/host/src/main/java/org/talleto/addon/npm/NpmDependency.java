// Stand-in for the server core: one dependency of an npm package (name and version range), for the package view.
package org.talleto.addon.npm;

public class NpmDependency {

    private final String name;
    private final String version;

    public NpmDependency(String name, String version) {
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
