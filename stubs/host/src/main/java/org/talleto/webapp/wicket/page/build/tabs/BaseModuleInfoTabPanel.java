// Stand-in for the server core's web UI: a build module's tab: its artifacts' and dependencies' tables, which the
// subclass makes.
package org.talleto.webapp.wicket.page.build.tabs;

import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.webapp.wicket.page.build.tabs.list.BaseModuleArtifactsListPanel;
import org.talleto.webapp.wicket.page.build.tabs.list.BaseModuleDependenciesListPanel;

public abstract class BaseModuleInfoTabPanel extends Panel {

    protected BaseModuleArtifactsListPanel moduleArtifactsListPanel;
    protected BaseModuleDependenciesListPanel moduleDependenciesListPanel;

    public BaseModuleInfoTabPanel(String id) {
        super(id);
    }

    protected void addArtifactsTable() {
        add(getModuleArtifactsListPanel("artifactsPanel"));
    }

    protected void addDependenciesTable() {
        add(getModuleDependenciesListPanel("dependenciesPanel"));
    }

    protected abstract Panel getModuleArtifactsListPanel(String id);

    protected abstract Panel getModuleDependenciesListPanel(String id);
}
