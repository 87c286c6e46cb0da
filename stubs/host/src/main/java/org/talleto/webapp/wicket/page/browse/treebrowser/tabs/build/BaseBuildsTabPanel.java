// Stand-in for the server core's web UI: an artifact's "Builds" tab: the build runs that produced the stored file
// ("producedBy") and those that used it ("usedBy"), found by its SHA-1 and MD5; the subclass finds the runs and rows.
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.api.build.BuildService;
import org.talleto.api.search.SearchService;
import org.talleto.build.BuildRun;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.fs.FileInfo;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build.actionable.BuildDependencyActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.build.actionable.BuildTabActionableItem;

public abstract class BaseBuildsTabPanel extends Panel {

    @SpringBean
    protected SearchService searchService;

    @SpringBean
    protected AddonsManager addonsManager;

    @SpringBean
    protected BuildService buildService;

    protected final String sha1;
    protected final String md5;
    protected final ModalHandler textContentViewer;

    public BaseBuildsTabPanel(String id, RepoAwareActionableItem item) {
        super(id);
        FileInfo fileInfo = (FileInfo) item.getItemInfo();
        sha1 = fileInfo.getSha1();
        md5 = fileInfo.getMd5();
        textContentViewer = new ModalHandler("textContentViewer");
        add(textContentViewer);

        List<BuildTabActionableItem> producedBy = new ArrayList<>();
        for (BuildRun run : getArtifactBuilds()) {
            producedBy.addAll(getArtifactActionableItems(run));
        }
        List<BuildDependencyActionableItem> usedBy = new ArrayList<>();
        for (BuildRun run : getDependencyBuilds()) {
            usedBy.addAll(getDependencyActionableItems(run));
        }
        add(new ListView<BuildTabActionableItem>("producedBy", producedBy) {
            @Override
            protected void populateItem(ListItem<BuildTabActionableItem> row) {
                addRunLabels(row, row.getModelObject());
            }
        });
        add(new ListView<BuildDependencyActionableItem>("usedBy", usedBy) {
            @Override
            protected void populateItem(ListItem<BuildDependencyActionableItem> row) {
                addRunLabels(row, row.getModelObject());
                row.add(new Label("scope", row.getModelObject().getScope()));
            }
        });
    }

    private static void addRunLabels(ListItem<?> row, BuildTabActionableItem item) {
        row.add(new Label("name", item.getBuildRun().getName()));
        row.add(new Label("number", item.getBuildRun().getNumber()));
        row.add(new Label("started", item.getBuildRun().getStarted()));
        row.add(new Label("moduleId", item.getModuleId()));
    }

    protected abstract List<BuildRun> getArtifactBuilds();

    protected abstract List<BuildRun> getDependencyBuilds();

    protected abstract List<BuildTabActionableItem> getArtifactActionableItems(BuildRun run);

    protected abstract List<BuildDependencyActionableItem> getDependencyActionableItems(BuildRun run);
}
