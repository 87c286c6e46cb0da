// Stand-in for the server core's web UI: a row of the diff of two builds: a dependency.
package org.talleto.webapp.wicket.page.build.actionable;

import org.talleto.api.build.diff.BuildsDiffBaseFileModel;
import org.talleto.api.build.diff.BuildsDiffStatus;
import org.talleto.repo.RepoPath;

public class BuildsDiffDependencyActionableItem extends BuildsDiffActionableItem {

    private final BuildsDiffBaseFileModel model;

    public BuildsDiffDependencyActionableItem(BuildsDiffBaseFileModel model) {
        this.model = model;
    }

    public BuildsDiffBaseFileModel getModel() {
        return model;
    }

    @Override
    public String getName() {
        return model.getName();
    }

    @Override
    public String getDiffName() {
        return model.getDiffName();
    }

    @Override
    public BuildsDiffStatus getStatus() {
        return model.getStatus();
    }

    @Override
    public RepoPath getRepoPath() {
        return model.getRepoPath();
    }
}
