// Stand-in for the server core's web UI: a search result as an item with actions.
package org.talleto.webapp.wicket.page.search.actionable;

import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.RepoAwareActionableItemBase;

public class ActionableSearchResult<T extends ItemSearchResult> extends RepoAwareActionableItemBase {

    protected final T searchResult;

    public ActionableSearchResult(T searchResult) {
        super(searchResult.getItemInfo().getRepoPath());
        this.searchResult = searchResult;
    }

    public T getSearchResult() {
        return searchResult;
    }

    @Override
    public String getDisplayName() {
        return searchResult.getName();
    }

    @Override
    public String getCssClass() {
        return searchResult.getItemInfo().isFolder() ? "folder" : "doc";
    }

    @Override
    public void filterActions(AuthorizationService authService) {
    }
}
