// Stand-in for the server core's web UI: a table of the diff of a build with the build selected to compare it with
// (none selected: no rows); the subclass gives the rows.
package org.talleto.webapp.wicket.page.build.tabs.diff;

import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.jalrenor.build.api.Build;
import org.talleto.webapp.wicket.page.build.actionable.BuildsDiffActionableItem;

public abstract class BaseBuildDiffListPanel extends Panel {

    protected Build build;
    private Build selectedBuild;

    public BaseBuildDiffListPanel(String id, Build build) {
        super(id);
        this.build = build;
        setOutputMarkupId(true);
    }

    public Build getSelectedBuild() {
        return selectedBuild;
    }

    public void setSelectedBuild(Build selectedBuild) {
        this.selectedBuild = selectedBuild;
    }

    protected abstract List<BuildsDiffActionableItem> getItems(Build selectedBuild);

    protected void addTable() {
        add(new ListView<BuildsDiffActionableItem>("items", new LoadableDetachableModel<List<BuildsDiffActionableItem>>() {
            @Override
            protected List<BuildsDiffActionableItem> load() {
                return getItems(selectedBuild);
            }
        }) {
            @Override
            protected void populateItem(ListItem<BuildsDiffActionableItem> row) {
                BuildsDiffActionableItem item = row.getModelObject();
                row.add(new Label("name", item.getName()));
                row.add(new Label("diffName", item.getDiffName()));
                row.add(new Label("status", item.getStatus().name()));
            }
        });
    }
}
