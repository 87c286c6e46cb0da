// Stand-in for the server core's web UI: the table of a build module's dependencies (id, scope, stored file, diff
// status); the subclass gives the rows, and the stored files are found for them before they are shown.
package org.talleto.webapp.wicket.page.build.tabs.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.talleto.webapp.wicket.page.build.actionable.ModuleDependencyActionableItem;

public abstract class BaseModuleDependenciesListPanel extends Panel {

    private final ModuleDependenciesDataProvider dataProvider = new ModuleDependenciesDataProvider();

    public BaseModuleDependenciesListPanel(String id) {
        super(id);
        setOutputMarkupId(true);
    }

    public abstract List<ModuleDependencyActionableItem> getDependencies();

    /**
     * Finds the stored files of the rows (none here).
     */
    protected List<ModuleDependencyActionableItem> populateModuleDependencyActionableItem(
            List<ModuleDependencyActionableItem> dependencies) {
        return dependencies;
    }

    public ModuleDependenciesDataProvider getTableDataProvider() {
        return dataProvider;
    }

    protected void addTable() {
        dataProvider.setData(populateModuleDependencyActionableItem(getDependencies()));
        add(new ListView<ModuleDependencyActionableItem>("dependencies",
                new PropertyModel<List<ModuleDependencyActionableItem>>(dataProvider, "data")) {
            @Override
            protected void populateItem(ListItem<ModuleDependencyActionableItem> row) {
                ModuleDependencyActionableItem item = row.getModelObject();
                row.add(new Label("id", item.getDisplayName()));
                row.add(new Label("scope", item.getScope()));
                row.add(new Label("repoPath", item.getRepoPath() == null ? "" : item.getRepoPath().toPath()));
                row.add(new Label("status", item.getStatus() == null ? "" : item.getStatus().name()));
            }
        });
    }

    public static class ModuleDependenciesDataProvider implements Serializable {

        private List<ModuleDependencyActionableItem> data = new ArrayList<>();

        public List<ModuleDependencyActionableItem> getData() {
            return data;
        }

        public void setData(List<ModuleDependencyActionableItem> data) {
            this.data = data;
        }
    }
}
