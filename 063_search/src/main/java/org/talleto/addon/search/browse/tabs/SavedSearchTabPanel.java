/*
 * Shows the general tab of a saved search: a bordered field with the count of files under the
 * search item, an export panel that only admins see, and an actions panel for the item. The export
 * id is added once whichever branch runs.
 */
package org.talleto.addon.search.browse.tabs;

import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.search.actionable.model.searchtree.SearchActionableItem;
import org.talleto.addon.wicket.WebApplicationAddon;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.fs.FileInfo;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.general.panels.ActionsPanel;

public class SavedSearchTabPanel extends Panel {
    @SpringBean
    private AuthorizationService authorizationService;

    @SpringBean
    private AddonsManager addons;

    public SavedSearchTabPanel(String id, SearchActionableItem repoItem) {
        super(id);
        FieldSetBorder infoBorder = new FieldSetBorder("infoBorder");
        LabeledValue artifactCountLabel = new LabeledValue("artifactCount", "Artifact Count: ", getItemCount(repoItem));
        infoBorder.add(artifactCountLabel);
        add(infoBorder);

        if (authorizationService.isAdmin()){
            add(addons.addonByType(WebApplicationAddon.class).getExportResultPanel("exportResultsPanel", repoItem));
        } else {
            // Non-admins still get a hidden placeholder under the same id, because Wicket needs a
            // component for each id in the markup.
            WebMarkupContainer exportPanel = new WebMarkupContainer("exportResultsPanel");
            exportPanel.setVisible(false);
            add(exportPanel);
        }

        add(new ActionsPanel("actionsPanel", repoItem));
    }

    private String getItemCount(SearchActionableItem searchActionableItem){
        List<FileInfo> fileInfoList  = searchActionableItem.getDescendants();
        // A null descendant list counts as zero, so a search with no results shows 0, and a list
        // of three files shows 3.
        return fileInfoList != null ? Integer.toString(fileInfoList.size()) : "0";
    }
}
