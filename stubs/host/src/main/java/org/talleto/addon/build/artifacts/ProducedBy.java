// Stand-in for the server core: a build run (and its module) that produced an artifact.
package org.talleto.addon.build.artifacts;

import java.io.Serializable;

public class ProducedBy implements Serializable {

    private final String name;
    private final String number;
    private final String started;
    private final String moduleId;
    private final String ciUrl;

    public ProducedBy(String name, String number, String started, String moduleId, String ciUrl) {
        this.name = name;
        this.number = number;
        this.started = started;
        this.moduleId = moduleId;
        this.ciUrl = ciUrl;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getStarted() {
        return started;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getCiUrl() {
        return ciUrl;
    }
}
