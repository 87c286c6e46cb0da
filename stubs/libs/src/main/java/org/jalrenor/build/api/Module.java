// Stand-in for the maker's build-info library: a module of a build, with its artifacts and dependencies.
package org.jalrenor.build.api;

import java.util.List;

public class Module extends BaseBuildBean {

    private String id;
    private List<Artifact> artifacts;
    private List<Dependency> dependencies;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(List<Artifact> artifacts) {
        this.artifacts = artifacts;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }
}
