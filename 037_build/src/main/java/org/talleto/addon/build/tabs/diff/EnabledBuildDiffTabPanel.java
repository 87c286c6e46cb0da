/*
 * Tab panel that supplies the three diff list panels for one build: artifacts, dependencies and
 * environment properties. Each factory method creates the matching Enabled panel with the
 * inherited build, stores it in the inherited field for that role and returns it.
 */
package org.talleto.addon.build.tabs.diff;

import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.webapp.wicket.page.build.tabs.diff.BaseBuildDiffTabPanel;
import org.jalrenor.build.api.Build;

public class EnabledBuildDiffTabPanel extends BaseBuildDiffTabPanel {

    public EnabledBuildDiffTabPanel(String panelId, Build build) {
        super(panelId, build);
    }

    protected Panel getArtifactsDiffListPanel(String id) {
        artifactsDiffListPanel = new EnabledArtifactsDiffListPanel(id, build);
        return artifactsDiffListPanel;
    }

    protected Panel getDependenciesDiffListPanel(String id) {
        dependenciesDiffListPanel = new EnabledDependenciesDiffListPanel(id, build);
        return dependenciesDiffListPanel;
    }

    protected Panel getEnvDiffListPanel(String id) {
        envDiffListPanel = new EnabledPropertiesDiffListPanel(id, build);
        return envDiffListPanel;
    }
}
