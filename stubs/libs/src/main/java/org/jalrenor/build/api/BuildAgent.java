// Stand-in for the maker's build-info library: the build tool (name and version) that made a build.
package org.jalrenor.build.api;

import java.io.Serializable;

public class BuildAgent implements Serializable {

    private String name;
    private String version;

    public BuildAgent() {
    }

    public BuildAgent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
