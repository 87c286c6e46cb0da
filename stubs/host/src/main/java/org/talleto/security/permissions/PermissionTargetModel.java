// Stand-in for the server core: a permission target as the v2 security REST API reads and writes it (name,
// repositories with include/exclude patterns, user and group actions).
package org.talleto.security.permissions;

import java.util.List;
import java.util.Map;

public class PermissionTargetModel {

    private String name;
    private List<String> repositories;
    private List<String> includePatterns;
    private List<String> excludePatterns;
    private Map<String, List<String>> users;
    private Map<String, List<String>> groups;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<String> repositories) {
        this.repositories = repositories;
    }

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

    public Map<String, List<String>> getUsers() {
        return users;
    }

    public void setUsers(Map<String, List<String>> users) {
        this.users = users;
    }

    public Map<String, List<String>> getGroups() {
        return groups;
    }

    public void setGroups(Map<String, List<String>> groups) {
        this.groups = groups;
    }
}
