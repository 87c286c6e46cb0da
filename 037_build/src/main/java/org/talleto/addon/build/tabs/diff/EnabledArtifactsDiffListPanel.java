/*
 * Builds the artifact rows of a build-diff view by comparing the panel's build against a chosen
 * build. getArtifacts asks BuildsComparator for per-file diff models and wraps each one in a
 * BuildsDiffArtifactActionableItem, and the constructor calls the inherited addTable after the
 * base constructor has run.
 */
package org.talleto.addon.build.tabs.diff;

import com.google.common.collect.Lists;

import java.util.List;

import org.talleto.addon.build.diff.BuildsComparator;
import org.talleto.api.build.diff.BuildsDiffBaseFileModel;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffActionableItem;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffArtifactActionableItem;
import org.talleto.webapp.wicket.page.build.tabs.diff.BaseArtifactsDiffListPanel;
import org.jalrenor.build.api.Build;

public class EnabledArtifactsDiffListPanel extends BaseArtifactsDiffListPanel {

    public EnabledArtifactsDiffListPanel(String id, Build build) {
        super(id, build);
        addTable();
    }

    /**
     * Returns a new mutable list on every call, and a null selection gives an empty list rather
     * than null; build is the inherited field passed up through the constructor.
     */
    protected List<BuildsDiffActionableItem> getArtifacts(Build selectedBuild) {
        List<BuildsDiffActionableItem> artifactsToReturn = Lists.newArrayList();
        if (selectedBuild !=  null) {
            List<BuildsDiffBaseFileModel> buildsDiffModels = new BuildsComparator().compareArtifacts(build, selectedBuild);
            for (BuildsDiffBaseFileModel buildsDiffModel : buildsDiffModels) {
                artifactsToReturn.add(new BuildsDiffArtifactActionableItem(buildsDiffModel));
            }
            return artifactsToReturn;
        } else {
            return artifactsToReturn;
        }
    }
}
