// Stand-in for the server core: the stored form of a repository permission target.
package org.talleto.model.xstream.security;

import java.util.ArrayList;
import java.util.List;

import org.talleto.security.RepoPermissionTarget;

public class RepoPermissionTargetImpl implements RepoPermissionTarget {

    private final String name;
    private List<String> repoKeys = new ArrayList<>();
    private String includesPattern = "**";
    private String excludesPattern = "";

    public RepoPermissionTargetImpl(String name) {
        this.name = name;
    }

    public RepoPermissionTargetImpl(RepoPermissionTarget copy) {
        this(copy.getName());
        setRepoKeys(copy.getRepoKeys());
        setIncludesPattern(copy.getIncludesPattern());
        setExcludesPattern(copy.getExcludesPattern());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getRepoKeys() {
        return repoKeys;
    }

    public void setRepoKeys(List<String> repoKeys) {
        this.repoKeys = new ArrayList<>(repoKeys);
    }

    @Override
    public String getIncludesPattern() {
        return includesPattern;
    }

    public void setIncludesPattern(String includesPattern) {
        this.includesPattern = includesPattern;
    }

    @Override
    public String getExcludesPattern() {
        return excludesPattern;
    }

    public void setExcludesPattern(String excludesPattern) {
        this.excludesPattern = excludesPattern;
    }
}
