// Stand-in for the server core's web UI: the repository tree of the tree browser (the items, with the panel that shows
// the selected one).
package org.talleto.webapp.wicket.actionable.tree;

import org.apache.wicket.markup.html.panel.Panel;

public class ActionableItemsTree extends Panel {

    private int displayRefreshes;

    public ActionableItemsTree(String id) {
        super(id);
        setOutputMarkupId(true);
    }

    /**
     * Shows the selected item's panel again (e.g. after its properties changed).
     */
    public org.apache.wicket.Component refreshDisplayPanel() {
        displayRefreshes++;
        return this;
    }

    public int getDisplayRefreshes() {
        return displayRefreshes;
    }
}
