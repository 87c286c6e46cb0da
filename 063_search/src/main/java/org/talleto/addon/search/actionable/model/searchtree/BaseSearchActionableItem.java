/*
 * Common base for search-tree items that records which saved search they belong to. The underlying
 * item can be given either as a repository path or as existing item info, and the results name is
 * fixed at construction.
 */
package org.talleto.addon.search.actionable.model.searchtree;

import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItemBase;

public abstract class BaseSearchActionableItem extends RepoAwareActionableItemBase
        implements SearchResultAware {

    private final String searchResultsName;

    protected BaseSearchActionableItem(RepoPath repoPath, String searchResultsName) {
        super(repoPath);
        this.searchResultsName = searchResultsName;
    }

    protected BaseSearchActionableItem(ItemInfo itemInfo, String searchResultsName) {
        super(itemInfo);
        this.searchResultsName = searchResultsName;
    }

    @Override
    public String getSavedResultsName() {
        return searchResultsName;
    }
}
