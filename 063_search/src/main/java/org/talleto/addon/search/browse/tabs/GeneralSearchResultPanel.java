/*
 * Builds a tabbed result view for a saved search. Its one tab, labelled General, shows a
 * SavedSearchTabPanel for the search item given to the constructor.
 */
package org.talleto.addon.search.browse.tabs;

import java.util.List;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.talleto.addon.search.actionable.model.searchtree.SearchActionableItem;
import org.talleto.webapp.wicket.panel.tabbed.TabbedPanel;

public class GeneralSearchResultPanel extends TabbedPanel {
    private SearchActionableItem actionableItem;

    public GeneralSearchResultPanel(String id, SearchActionableItem actionableItem) {
        super(id);
        this.actionableItem = actionableItem;
    }


    @Override
    protected void addTabs(List<ITab> tabs) {
        // create the general info tab
        tabs.add(new AbstractTab(Model.of("General")) {
            @Override
            public Panel getPanel(String panelId) {
                // The field is read only when the tab asks for its panel, not when the tab is
                // added, so the panel uses whatever item the field holds at that moment.
                return new SavedSearchTabPanel(panelId, actionableItem);
            }
        });
    }
}
