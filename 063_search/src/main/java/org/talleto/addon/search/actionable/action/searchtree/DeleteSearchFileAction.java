/*
 * Delete action for a single file in the search results tree: it runs the normal delete and then,
 * if the item is a search file item, removes it from the search tree through remove().
 */
package org.talleto.addon.search.actionable.action.searchtree;

import org.talleto.addon.search.actionable.model.searchtree.FileSearchActionableItem;
import org.talleto.common.StatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.actionable.action.DeleteAction;
import org.talleto.webapp.actionable.event.RepoAwareItemEvent;

public class DeleteSearchFileAction extends DeleteAction {

    @Override
    protected void deleteItem(RepoAwareItemEvent e) {
        super.deleteItem(e);
        // The source is cast without a check, so every event reaching here must come from a
        // repository-aware item.
        RepoAwareActionableItem source = (RepoAwareActionableItem) e.getSource();
        if (source instanceof FileSearchActionableItem) {
            FileSearchActionableItem searchFileItem = (FileSearchActionableItem) source;
            searchFileItem.remove();
        }
    }

    @Override
    protected StatusHolder callUndeploy(RepoPath repoPath) {
        return getRepoService().undeploy(repoPath, true, true);
    }

    @Override
    public String getCssClass() {
        // Uses the CSS class of the general DeleteAction.
        return DeleteAction.class.getSimpleName();
    }
}
