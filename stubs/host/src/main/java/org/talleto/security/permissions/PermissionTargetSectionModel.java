// Stand-in for the server core: a section (repositories, builds or release bundles) of a v2 permission target.
package org.talleto.security.permissions;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class PermissionTargetSectionModel {

    @JsonProperty("include-patterns")
    private List<String> includePatterns;
    @JsonProperty("exclude-patterns")
    private List<String> excludePatterns;
    private List<String> repositories;
    private PermissionTargetActionsModel actions;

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

    public PermissionTargetActionsModel getActions() {
        return actions;
    }

    public void setActions(PermissionTargetActionsModel actions) {
        this.actions = actions;
    }
}
