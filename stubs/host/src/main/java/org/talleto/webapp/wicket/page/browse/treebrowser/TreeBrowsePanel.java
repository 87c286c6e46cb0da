// Stand-in for the server core's web UI: the tree browser (its tree is the child "tree"; the selected item's tabs
// are placed in it).
package org.talleto.webapp.wicket.page.browse.treebrowser;

import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;

public class TreeBrowsePanel extends Panel {

    public TreeBrowsePanel(String id) {
        super(id);
        add(new ActionableItemsTree("tree"));
    }
}
