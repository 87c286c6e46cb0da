// Stand-in for the server core's web UI: an artifact of a build's module, with the stored file found for it (null
// when none) and how it differs from the build compared with.
package org.talleto.webapp.wicket.page.build.actionable;

import java.io.Serializable;

import org.jalrenor.build.api.Artifact;
import org.talleto.api.build.diff.BuildsDiffStatus;
import org.talleto.repo.RepoPath;

public class ModuleArtifactActionableItem implements Serializable {

    private final RepoPath repoPath;
    private final Artifact artifact;
    private BuildsDiffStatus status;

    public ModuleArtifactActionableItem(RepoPath repoPath, Artifact artifact, BuildsDiffStatus status) {
        this.repoPath = repoPath;
        this.artifact = artifact;
        this.status = status;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public String getDisplayName() {
        return artifact.getName();
    }

    public BuildsDiffStatus getStatus() {
        return status;
    }

    public void setStatus(BuildsDiffStatus status) {
        this.status = status;
    }
}
