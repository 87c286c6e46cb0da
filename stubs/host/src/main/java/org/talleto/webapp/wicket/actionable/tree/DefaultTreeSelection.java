// Stand-in for the server core's web UI: which node of a tree is selected when the tree is first shown.
package org.talleto.webapp.wicket.actionable.tree;

import java.io.Serializable;

public interface DefaultTreeSelection extends Serializable {

    String getDefaultSelectionTreePath();

    /**
     * The node under the parent at the path; the parent when none is.
     */
    ActionableItemTreeNode getNodeAt(ActionableItemTreeNode parentNode, String path);
}
