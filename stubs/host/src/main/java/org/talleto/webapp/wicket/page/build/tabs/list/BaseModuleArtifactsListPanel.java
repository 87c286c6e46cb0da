// Stand-in for the server core's web UI: the table of a build module's artifacts (name, type, stored file, diff
// status); the subclass gives the rows.
package org.talleto.webapp.wicket.page.build.tabs.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.talleto.webapp.wicket.page.build.actionable.ModuleArtifactActionableItem;

public abstract class BaseModuleArtifactsListPanel extends Panel {

    private final ModuleArtifactsDataProvider dataProvider = new ModuleArtifactsDataProvider();

    public BaseModuleArtifactsListPanel(String id) {
        super(id);
        setOutputMarkupId(true);
    }

    public abstract List<ModuleArtifactActionableItem> getArtifacts();

    public ModuleArtifactsDataProvider getTableDataProvider() {
        return dataProvider;
    }

    protected void addTable() {
        dataProvider.setArtifactsList(getArtifacts());
        add(new ListView<ModuleArtifactActionableItem>("artifacts",
                new PropertyModel<List<ModuleArtifactActionableItem>>(dataProvider, "artifactsList")) {
            @Override
            protected void populateItem(ListItem<ModuleArtifactActionableItem> row) {
                ModuleArtifactActionableItem item = row.getModelObject();
                row.add(new Label("name", item.getDisplayName()));
                row.add(new Label("type", item.getArtifact().getType()));
                row.add(new Label("repoPath", item.getRepoPath() == null ? "" : item.getRepoPath().toPath()));
                row.add(new Label("status", item.getStatus() == null ? "" : item.getStatus().name()));
            }
        });
    }

    public static class ModuleArtifactsDataProvider implements Serializable {

        private List<ModuleArtifactActionableItem> artifactsList = new ArrayList<>();

        public List<ModuleArtifactActionableItem> getArtifactsList() {
            return artifactsList;
        }

        public void setArtifactsList(List<ModuleArtifactActionableItem> artifactsList) {
            this.artifactsList = artifactsList;
        }
    }
}
