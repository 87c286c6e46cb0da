// Stand-in for the maker's build-info library: the CI server (name and version) that ran a build.
package org.jalrenor.build.api;

import java.io.Serializable;

public class Agent implements Serializable {

    private String name;
    private String version;

    public Agent() {
    }

    public Agent(String name, String version) {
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
