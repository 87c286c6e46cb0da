// Stand-in for the server core's web UI: the table of the artifacts in the diff of two builds.
package org.talleto.webapp.wicket.page.build.tabs.diff;

import java.util.List;

import org.jalrenor.build.api.Build;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffActionableItem;

public abstract class BaseArtifactsDiffListPanel extends BaseBuildDiffListPanel {

    public BaseArtifactsDiffListPanel(String id, Build build) {
        super(id, build);
    }

    protected abstract List<BuildsDiffActionableItem> getArtifacts(Build selectedBuild);

    @Override
    protected List<BuildsDiffActionableItem> getItems(Build selectedBuild) {
        return getArtifacts(selectedBuild);
    }
}
