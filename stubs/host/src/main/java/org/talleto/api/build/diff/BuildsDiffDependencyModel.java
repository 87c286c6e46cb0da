// Stand-in for the server core: a dependency in the diff of two builds.
package org.talleto.api.build.diff;

import java.util.Set;

public class BuildsDiffDependencyModel extends BuildsDiffBaseFileModel {

    private String module;
    private Set<String> scopes;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }
}
