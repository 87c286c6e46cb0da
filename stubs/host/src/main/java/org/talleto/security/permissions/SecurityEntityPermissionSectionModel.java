// Stand-in for the server core: what one section of a permission target grants one user or group (v2 REST API).
package org.talleto.security.permissions;

import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

public class SecurityEntityPermissionSectionModel {

    @JsonProperty("include-patterns")
    private List<String> includePatterns;
    @JsonProperty("exclude-patterns")
    private List<String> excludePatterns;
    private List<String> repositories;
    private Set<String> actions;

    public List<String> getIncludePatterns() {
        return includePatterns;
    }

    public void setIncludePatterns(List<String> includePatterns) {
        this.includePatterns = includePatterns;
    }

    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    public void setExcludePatterns(List<String> excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    public List<String> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<String> repositories) {
        this.repositories = repositories;
    }

    public Set<String> getActions() {
        return actions;
    }

    public void setActions(Set<String> actions) {
        this.actions = actions;
    }
}
