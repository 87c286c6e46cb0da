// Stand-in for the server core: the general fields of a Go module, for the module view.
package org.talleto.addon.go;

public class GoInfo {

    private final String name;
    private final String version;

    public GoInfo(String name, String version) {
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
