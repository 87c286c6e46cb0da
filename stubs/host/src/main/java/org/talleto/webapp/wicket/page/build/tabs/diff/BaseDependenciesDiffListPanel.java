// Stand-in for the server core's web UI: the table of the dependencies in the diff of two builds.
package org.talleto.webapp.wicket.page.build.tabs.diff;

import java.util.List;

import org.jalrenor.build.api.Build;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffActionableItem;

public abstract class BaseDependenciesDiffListPanel extends BaseBuildDiffListPanel {

    public BaseDependenciesDiffListPanel(String id, Build build) {
        super(id, build);
    }

    protected abstract List<BuildsDiffActionableItem> getDependencies(Build selectedBuild);

    @Override
    protected List<BuildsDiffActionableItem> getItems(Build selectedBuild) {
        return getDependencies(selectedBuild);
    }
}
