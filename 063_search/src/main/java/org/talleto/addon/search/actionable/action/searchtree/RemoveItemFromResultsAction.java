/*
 * Discards a file or a folder from the saved search results without deleting anything from
 * storage, and then closes the details panel for that item. A file removes only itself. A folder
 * passes its whole result list up through its chain of parent search items.
 */
package org.talleto.addon.search.actionable.action.searchtree;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.talleto.addon.search.actionable.model.searchtree.FileSearchActionableItem;
import org.talleto.addon.search.actionable.model.searchtree.FolderSearchActionableItem;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveItemFromResultsAction extends ItemAction {
    private static final Logger log = LoggerFactory.getLogger(RemoveItemFromResultsAction.class);

    public final static String ACTION_NAME = "Discard from Results";

    public RemoveItemFromResultsAction() {
        super(ACTION_NAME);
    }

    @Override
    public String getConfirmationMessage(ActionableItem actionableItem) {
        return "Are you sure you wish to discard '" + actionableItem.getDisplayName() +
                "' from the search results (no items will be physically deleted)?";
    }

    @Override
    public String getCssClass() {
        // Returns the CSS class of DiscardResultsAction, so both discard entries are styled alike.
        return DiscardResultsAction.class.getSimpleName();
    }

    @Override
    public void onAction(ItemEvent e) {
        ActionableItem source = e.getSource();
        // A folder hands all of its result files to removeAllChildren, while a file removes only
        // itself. Any other source is logged, and the node panel is left in place.
        if (source instanceof FolderSearchActionableItem) {
            FolderSearchActionableItem folder = (FolderSearchActionableItem) source;
            folder.removeAllChildren();
        } else if (source instanceof FileSearchActionableItem) {
            FileSearchActionableItem file = (FileSearchActionableItem) source;
            file.remove();
        } else {
            log.error("Unexpected event source of type: " + source.getClass());
            return;
        }
        removeNodePanel(e);
    }

    /**
     * This assumes the node panel container sits directly inside a TreeBrowsePanel; otherwise the
     * cast throws ClassCastException. Removing the panel stops it from showing an item that is no
     * longer in the results.
     */
    private void removeNodePanel(ItemEvent event) {
        WebMarkupContainer nodaPanelContainer = event.getTargetComponents().getNodePanelContainer();
        TreeBrowsePanel browseRepoPanel = (TreeBrowsePanel) nodaPanelContainer.getParent();
        browseRepoPanel.removeNodePanel(event.getTarget());
    }
}
