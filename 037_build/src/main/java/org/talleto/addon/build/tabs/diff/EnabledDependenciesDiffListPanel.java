/*
 * Produces the dependency rows of a build-diff view. getDependencies compares the panel's build
 * with the selected one through BuildsComparator.compareDependencies and wraps each resulting
 * model in a BuildsDiffDependencyActionableItem. The constructor calls the inherited addTable
 * after the base constructor has run.
 */
package org.talleto.addon.build.tabs.diff;

import com.google.common.collect.Lists;

import java.util.List;

import org.talleto.addon.build.diff.BuildsComparator;
import org.talleto.api.build.diff.BuildsDiffBaseFileModel;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffActionableItem;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffDependencyActionableItem;
import org.talleto.webapp.wicket.page.build.tabs.diff.BaseDependenciesDiffListPanel;
import org.jalrenor.build.api.Build;

public class EnabledDependenciesDiffListPanel extends BaseDependenciesDiffListPanel {

    public EnabledDependenciesDiffListPanel(String id, Build build) {
        super(id, build);
        addTable();
    }

    /**
     * A null selected build yields an empty list, never null; otherwise there is one item per
     * model, in the order the comparator returns them.
     */
    protected List<BuildsDiffActionableItem> getDependencies(Build selectedBuild) {
        List<BuildsDiffActionableItem> dependenciesToReturn = Lists.newArrayList();
        if (selectedBuild !=  null) {
            List<BuildsDiffBaseFileModel> buildsDiffModels = new BuildsComparator().compareDependencies(build, selectedBuild);
            for (BuildsDiffBaseFileModel buildsDiffModel : buildsDiffModels) {
                dependenciesToReturn.add(new BuildsDiffDependencyActionableItem(buildsDiffModel));
            }
            return dependenciesToReturn;
        } else {
            return dependenciesToReturn;
        }
    }
}
