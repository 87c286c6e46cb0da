// Stand-in for the server core: the members every repository configuration has.
package org.talleto.descriptor.repo;

public abstract class RepoBaseDescriptor implements RepoDescriptor {

    private String key;
    private RepoType type = RepoType.Generic;
    private String description;
    private boolean forceNugetAuthentication;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public RepoType getType() {
        return type;
    }

    public void setType(RepoType type) {
        this.type = type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    /**
     * Whether NuGet requests to the repository must be authenticated, even when anonymous access is on.
     */
    public boolean isForceNugetAuthentication() {
        return forceNugetAuthentication;
    }

    public void setForceNugetAuthentication(boolean forceNugetAuthentication) {
        this.forceNugetAuthentication = forceNugetAuthentication;
    }

    /**
     * Whether the repository keeps the Maven 2 layout (a Maven repository).
     */
    public boolean isMavenRepoLayout() {
        return type == RepoType.Maven;
    }

    public boolean isCache() {
        return false;
    }

    @Override
    public String toString() {
        return key;
    }

    private String notes;
    /**
     * The patterns of the paths the repository holds; until set, the settings repo.<key>.includesPattern (default
     * all) and repo.<key>.excludesPattern (default none).
     */
    private String includesPattern;
    private String excludesPattern;
    private RepoLayout repoLayout;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getIncludesPattern() {
        return includesPattern != null ? includesPattern : org.talleto.common.ArtifactoryHome.get()
                .getArtifactoryProperties().getProperty("repo." + key + ".includesPattern", "**/*");
    }

    public void setIncludesPattern(String includesPattern) {
        this.includesPattern = includesPattern;
    }

    public String getExcludesPattern() {
        return excludesPattern != null ? excludesPattern : org.talleto.common.ArtifactoryHome.get()
                .getArtifactoryProperties().getProperty("repo." + key + ".excludesPattern", "");
    }

    public void setExcludesPattern(String excludesPattern) {
        this.excludesPattern = excludesPattern;
    }

    /**
     * The repository's layout; until set, the setting repo.<key>.repoLayoutRef (maven-2-default for Maven, else
     * simple-default).
     */
    public RepoLayout getRepoLayout() {
        if (repoLayout == null && key != null) {
            return RepoLayout.byName(org.talleto.common.ArtifactoryHome.get().getArtifactoryProperties().getProperty(
                    "repo." + key + ".repoLayoutRef", type == RepoType.Maven ? "maven-2-default" : "simple-default"));
        }
        return repoLayout;
    }

    public void setRepoLayout(RepoLayout repoLayout) {
        this.repoLayout = repoLayout;
    }
}
