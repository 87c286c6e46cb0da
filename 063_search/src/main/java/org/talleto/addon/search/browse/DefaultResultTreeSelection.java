/*
 * Picks the search result that the results tree opens on, matching it by its display name.
 */
package org.talleto.addon.search.browse;

import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.search.actionable.model.searchtree.SearchResultsActionableItem;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemTreeNode;
import org.talleto.webapp.wicket.actionable.tree.DefaultTreeSelection;

public class DefaultResultTreeSelection implements DefaultTreeSelection {

    private String resultName;

    public DefaultResultTreeSelection(String resultName) {
        this.resultName = resultName;
    }

    public String getDefaultSelectionTreePath() {
        // A null or whitespace-only name gives an empty path, and getNodeAt treats that as no
        // selection.
        if (StringUtils.isBlank(resultName)) {
            return "";
        } else {
            return resultName;
        }
    }

    public ActionableItemTreeNode getNodeAt(ActionableItemTreeNode parentNode, String path) {
        // Only the direct children of parentNode are searched. The first child whose display name
        // equals path exactly, case included, is returned. Every child's user object must be a
        // SearchResultsActionableItem, or the cast throws ClassCastException.
        if (StringUtils.isNotBlank(path)) {
            Enumeration children = parentNode.children();
            while (children.hasMoreElements()) {
                ActionableItemTreeNode child = (ActionableItemTreeNode) children.nextElement();
                SearchResultsActionableItem childItem =
                        (SearchResultsActionableItem) child.getUserObject();
                if (childItem.getDisplayName().equals(path)) {
                    return child;
                }
            }
        }

        // No matching result found, fall back to the parent
        return parentNode;
    }
}
