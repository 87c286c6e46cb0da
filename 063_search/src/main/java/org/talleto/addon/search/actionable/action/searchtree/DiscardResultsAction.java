/*
 * Item action that discards an entire saved search result set from the web session. For anything
 * other than a search-results item, both the confirmation and the action log an error; the
 * confirmation then returns null. For a search-results item, onAction removes the set by its saved
 * name and requests a fresh instance of the current page class. It then queues a session-level
 * info message naming the discarded set.
 */
package org.talleto.addon.search.actionable.action.searchtree;

import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.talleto.addon.search.actionable.model.searchtree.SearchResultsActionableItem;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscardResultsAction extends ItemAction {

    private static final Logger log = LoggerFactory.getLogger(DiscardResultsAction.class);

    public static final String ACTION_NAME = "Discard Search Results";

    public DiscardResultsAction() {
        super(ACTION_NAME);
    }

    public String getConfirmationMessage(ActionableItem actionableItem) {
        if (!(actionableItem instanceof SearchResultsActionableItem)) {
            log.error("Unexpected item of type: " + actionableItem.getClass());
            // A null message is returned for any other item type, after the error is logged.
            return null;
        }
        SearchResultsActionableItem searchResultsItem = (SearchResultsActionableItem) actionableItem;
        return "Are you sure you wish to discard the '" + searchResultsItem.getSavedResultsName() +
                "' search results?";
    }

    public void onAction(ItemEvent e) {
        ActionableItem source = e.getSource();
        if (!(source instanceof SearchResultsActionableItem)) {
            log.error("Unexpected event source of type: " + source.getClass());
            return;
        }
        SearchResultsActionableItem searchResultsItem = (SearchResultsActionableItem) source;
        //Get the search item name
        String savedSearchName = searchResultsItem.getSavedResultsName();

        //Remove the search item
        ArtifactoryWebSession.get().removeResult(savedSearchName);

        //Reload the page
        Page page = e.getTarget().getPage();
        // Requesting the page class rather than the same instance rebuilds the page, so the
        // discarded set no longer appears.
        page.setResponsePage(page.getClass());
        // The message is queued on the session instead of a component because the current page is
        // replaced, and the name is read from the item since the set is already gone from the
        // session.
        Session.get().info(String.format("Search result '%s' discarded.",
                searchResultsItem.getSavedResultsName()));
    }
}
