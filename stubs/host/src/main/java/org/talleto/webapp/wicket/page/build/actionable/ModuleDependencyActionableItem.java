// Stand-in for the server core's web UI: a dependency of a build's module, with the stored file found for it (null
// when none) and how it differs from the build compared with.
package org.talleto.webapp.wicket.page.build.actionable;

import java.io.Serializable;

import org.jalrenor.build.api.Dependency;
import org.talleto.api.build.diff.BuildsDiffStatus;
import org.talleto.repo.RepoPath;

public class ModuleDependencyActionableItem implements Serializable {

    private RepoPath repoPath;
    private final Dependency dependency;
    private BuildsDiffStatus status;

    public ModuleDependencyActionableItem(RepoPath repoPath, Dependency dependency, BuildsDiffStatus status) {
        this.repoPath = repoPath;
        this.dependency = dependency;
        this.status = status;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public Dependency getDependency() {
        return dependency;
    }

    public String getDisplayName() {
        return dependency.getId();
    }

    /**
     * The scopes of the dependency, comma-separated ("" when none).
     */
    public String getScope() {
        return dependency.getScopes() == null ? "" : String.join(", ", dependency.getScopes());
    }

    public BuildsDiffStatus getStatus() {
        return status;
    }

    public void setStatus(BuildsDiffStatus status) {
        this.status = status;
    }
}
