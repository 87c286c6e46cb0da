// Stand-in for the server core: a permission target as the security REST API reads and writes it.
package org.talleto.security;

import java.util.List;

public class PermissionTargetConfigurationImpl {

    private String name;
    private String includesPattern = "**";
    private String excludesPattern = "";
    private List<String> repositories;
    private PrincipalConfiguration principals;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIncludesPattern() {
        return includesPattern;
    }

    public void setIncludesPattern(String includesPattern) {
        this.includesPattern = includesPattern;
    }

    public String getExcludesPattern() {
        return excludesPattern;
    }

    public void setExcludesPattern(String excludesPattern) {
        this.excludesPattern = excludesPattern;
    }

    public List<String> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<String> repositories) {
        this.repositories = repositories;
    }

    public PrincipalConfiguration getPrincipals() {
        return principals;
    }

    public void setPrincipals(PrincipalConfiguration principals) {
        this.principals = principals;
    }
}
