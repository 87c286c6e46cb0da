/*
 * Item action that opens a modal dialog for copying a saved search result set into a local
 * repository. onAction accepts only search-results items, and for any other source it logs an
 * error and does nothing. For a search-results item it builds a copy panel from the saved result
 * name and the repository list given to the constructor, wraps it in a bordered modal with a
 * title, and shows it on the event's Ajax target.
 */
package org.talleto.addon.search.actionable.action.searchtree;

import java.util.List;

import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.talleto.addon.search.actionable.model.searchtree.SearchResultsActionableItem;
import org.talleto.addon.search.browse.action.CopyResultsPanel;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.bordered.nesting.PanelNestingBorderedModal;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.CopyAction;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.actionable.event.ItemEventTargetComponents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyResultsAction extends ItemAction {
    private static final Logger log = LoggerFactory.getLogger(CopyResultsAction.class);
    public static final String ACTION_NAME = "Copy";

    /**
     * Handed unchanged to every copy panel this action opens.
     */
    private List<LocalRepoDescriptor> deployableLocalRepoKeys;

    public CopyResultsAction(List<LocalRepoDescriptor> deployableLocalRepoKeys) {
        super(ACTION_NAME);
        this.deployableLocalRepoKeys = deployableLocalRepoKeys;
    }

    public void onAction(ItemEvent event) {
        ActionableItem source = event.getSource();
        if (!(source instanceof SearchResultsActionableItem)) {
            log.error("Unexpected event source of type: " + source.getClass());
            return;
        }
        SearchResultsActionableItem searchResultActionableItem = (SearchResultsActionableItem) source;
        ItemEventTargetComponents eventTargetComponents = event.getTargetComponents();
        ModalWindow modalWindow = eventTargetComponents.getModalWindow();
        String savedSearch = searchResultActionableItem.getSavedResultsName();
        // The panel is given the modal's content id, because a modal window shows its content only
        // under that id.
        CopyResultsPanel panel = new CopyResultsPanel(modalWindow.getContentId(), savedSearch, deployableLocalRepoKeys);
        BaseModalPanel modalPanel = new PanelNestingBorderedModal(panel);
        modalPanel.setTitle("Copy Search Results to Repository");
        modalWindow.setContent(modalPanel);
        modalWindow.show(event.getTarget());
    }

    @Override
    public String getCssClass() {
        // Returns the simple name of the general CopyAction, so this action shares that action's
        // CSS class.
        return CopyAction.class.getSimpleName();
    }

    public String getDisplayName(ActionableItem actionableItem) {
        // The label is fixed and does not depend on the given item.
        return "Copy Search Results...";
    }
}
