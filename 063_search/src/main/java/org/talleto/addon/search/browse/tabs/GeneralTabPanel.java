/*
 * Shows the general tab for a repository item: an info panel initialised from the item, followed
 * by an actions panel for the same item.
 */
package org.talleto.addon.search.browse.tabs;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.repo.RepositoryService;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.general.panels.ActionsPanel;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.general.panels.GeneralInfoPanel;

public class GeneralTabPanel extends Panel {

    @SpringBean
    private RepositoryService repositoryService;

    /**
     * Both child ids must match component ids in this panel's markup, or Wicket fails at render
     * time.
     */
    public GeneralTabPanel(String id, RepoAwareActionableItem repoItem) {
        super(id);
        add(new GeneralInfoPanel("generalInfoPanel").init(repoItem));

        add(new ActionsPanel("actionsPanel", repoItem));

    }
}
