/*
 * Produces the property rows of a build-diff view the same way as the artifact and dependency
 * panels, but with BuildsDiffPropertyModel values. compareProperties diffs the panel's build
 * against the selected one, and each model becomes a BuildsDiffPropertyActionableItem.
 */
package org.talleto.addon.build.tabs.diff;

import com.google.common.collect.Lists;

import java.util.List;

import org.talleto.addon.build.diff.BuildsComparator;
import org.talleto.api.build.diff.BuildsDiffPropertyModel;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffActionableItem;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffPropertyActionableItem;
import org.talleto.webapp.wicket.page.build.tabs.diff.BasePropertiesDiffListPanel;
import org.jalrenor.build.api.Build;

public class EnabledPropertiesDiffListPanel extends BasePropertiesDiffListPanel {

    public EnabledPropertiesDiffListPanel(String id, Build build) {
        super(id, build);
        addTable();
    }
    /**
     * Each call builds a new list, and with no selected build that list is empty, so callers need
     * no null check.
     */
    protected List<BuildsDiffActionableItem> getProperties(Build selectedBuild) {
        List<BuildsDiffActionableItem> propsToReturn = Lists.newArrayList();
        if (selectedBuild !=  null) {
            List<BuildsDiffPropertyModel> buildsDiffModels = new BuildsComparator().compareProperties(build, selectedBuild);
            for (BuildsDiffPropertyModel buildsDiffModel : buildsDiffModels) {
                propsToReturn.add(new BuildsDiffPropertyActionableItem(buildsDiffModel));
            }
            return propsToReturn;
        } else {
            return propsToReturn;
        }
    }
}
