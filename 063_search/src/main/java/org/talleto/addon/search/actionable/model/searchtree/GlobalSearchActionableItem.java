/*
 * Serves as the root node of the saved search results tree. It reads the current web session on
 * every call and has one child per saved result name, in the session's order; its display name and
 * CSS class are fixed.
 */
package org.talleto.addon.search.actionable.model.searchtree;

import java.util.ArrayList;
import java.util.List;

import org.talleto.api.search.SavedSearchResults;
import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.ActionableItemBase;
import org.talleto.webapp.actionable.model.HierarchicActionableItem;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.talleto.webapp.wicket.util.ItemCssClass;

/**
 * The root of the saved search results tree: one child for each saved result of the web session.
 */
public class GlobalSearchActionableItem extends ActionableItemBase implements HierarchicActionableItem {

    @Override
    public List<ActionableItem> getChildren(AuthorizationService authService) {
        List<ActionableItem> children = new ArrayList<>();
        // The session is read on each call and nothing is cached, so results saved since the last
        // call appear.
        ArtifactoryWebSession session = ArtifactoryWebSession.get();
        for (String name : session.getResultNames()) {
            SavedSearchResults results = session.getResults(name);
            children.add(new SearchResultsActionableItem(results));
        }
        return children;
    }

    @Override
    public boolean hasChildren(AuthorizationService authService) {
        // Asks the session directly, so the tree can tell whether the node expands without
        // building every child item.
        return ArtifactoryWebSession.get().hasResults();
    }

    @Override
    public String getDisplayName() {
        return "Search Results";
    }

    @Override
    public String getCssClass() {
        return ItemCssClass.treeSearch.getCssClass();
    }

    /**
     * Left empty, so this item keeps all of its actions for every user.
     */
    @Override
    public void filterActions(AuthorizationService authService) {
    }
}
