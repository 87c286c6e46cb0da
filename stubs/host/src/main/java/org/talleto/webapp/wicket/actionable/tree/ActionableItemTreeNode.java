// Stand-in for the server core's web UI: a node of the tree of actionable items.
package org.talleto.webapp.wicket.actionable.tree;

import javax.swing.tree.DefaultMutableTreeNode;

import org.talleto.webapp.actionable.ActionableItem;

public class ActionableItemTreeNode extends DefaultMutableTreeNode {

    public ActionableItemTreeNode(ActionableItem item) {
        super(item);
    }

    @Override
    public ActionableItem getUserObject() {
        return (ActionableItem) super.getUserObject();
    }
}
