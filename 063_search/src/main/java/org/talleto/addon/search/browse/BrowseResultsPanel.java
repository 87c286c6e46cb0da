/*
 * Tree browser over stored search results. It keeps TreeBrowsePanel's behaviour and changes only
 * the root, which it builds as a new GlobalSearchActionableItem on every getRoot call.
 */
package org.talleto.addon.search.browse;

import org.talleto.addon.search.actionable.model.searchtree.GlobalSearchActionableItem;
import org.talleto.webapp.actionable.model.HierarchicActionableItem;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;

public class BrowseResultsPanel extends TreeBrowsePanel {

    public BrowseResultsPanel(String id, DefaultResultTreeSelection defaultTreeSelection) {
        super(id, defaultTreeSelection);
    }

    @Override
    public HierarchicActionableItem getRoot() {
        return new GlobalSearchActionableItem();
    }
}
