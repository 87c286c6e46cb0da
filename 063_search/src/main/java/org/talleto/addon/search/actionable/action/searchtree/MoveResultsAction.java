/*
 * Opens a modal dialog that moves the files of a saved search into a chosen repository. The list
 * of deployable local repositories is given at construction and handed to the move panel each time
 * the action runs. The action does anything only when it is fired from the search-results root
 * item.
 */
package org.talleto.addon.search.actionable.action.searchtree;

import java.util.List;

import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.talleto.addon.search.actionable.model.searchtree.SearchResultsActionableItem;
import org.talleto.addon.search.browse.action.MoveResultsPanel;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.bordered.nesting.PanelNestingBorderedModal;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.action.MoveAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.actionable.event.ItemEventTargetComponents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveResultsAction extends ItemAction {
    private static final Logger log = LoggerFactory.getLogger(MoveResultsAction.class);

    public final static String ACTION_NAME = "Move";

    /**
     * These are the target repositories offered in the dialog. The owning root item holds the same
     * list and uses it to decide whether this action is enabled.
     */
    private List<LocalRepoDescriptor> deployableLocalRepos;

    public MoveResultsAction(List<LocalRepoDescriptor> deployableLocalRepos) {
        super(ACTION_NAME);
        this.deployableLocalRepos = deployableLocalRepos;
    }

    @Override
    public void onAction(ItemEvent event) {
        ActionableItem source = event.getSource();
        // Only the saved-search root can supply the results name that the panel needs. Any other
        // source is logged and ignored, and the modal stays closed.
        if (!(source instanceof SearchResultsActionableItem)) {
            log.error("Unexpected event source of type: " + source.getClass());
            return;
        }
        SearchResultsActionableItem searchResultActionableItem = (SearchResultsActionableItem) source;
        ItemEventTargetComponents eventTargetComponents = event.getTargetComponents();
        ModalWindow modalWindow = eventTargetComponents.getModalWindow();
        String savedSearch = searchResultActionableItem.getSavedResultsName();
        // The panel is built with the modal window's content id because Wicket's ModalWindow
        // accepts content only under that id.
        MoveResultsPanel panel = new MoveResultsPanel(modalWindow.getContentId(), savedSearch,
                deployableLocalRepos);
        BaseModalPanel modalPanel = new PanelNestingBorderedModal(panel);
        modalPanel.setTitle("Move Search Results to Repository");
        modalWindow.setContent(modalPanel);
        modalWindow.show(event.getTarget());
    }

    @Override
    public String getCssClass() {
        // Returns the CSS class of the generic move action, so this entry gets the same styling.
        return MoveAction.class.getSimpleName();
    }

    @Override
    public String getDisplayName(ActionableItem actionableItem) {
        return "Move Search Results...";
    }
}
