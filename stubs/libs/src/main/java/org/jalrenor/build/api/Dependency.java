// Stand-in for the maker's build-info library: a file that a module of a build used, with its scopes.
package org.jalrenor.build.api;

import java.util.List;
import java.util.Set;

public class Dependency extends BaseBuildFileBean {

    private String id;
    private Set<String> scopes;
    private List<String> requiredBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }

    public List<String> getRequiredBy() {
        return requiredBy;
    }

    public void setRequiredBy(List<String> requiredBy) {
        this.requiredBy = requiredBy;
    }
}
