/*
 * Root node of a saved search in the tree, backed by the saved results object. It looks up the
 * deployable local repositories once at construction and shares that list with the move action,
 * the copy action and filterActions. Children are built on each call from the full result list,
 * starting at an empty path. Removals from every level end here, where they change the saved
 * search itself.
 */
package org.talleto.addon.search.actionable.model.searchtree;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.addon.search.actionable.action.searchtree.CopyResultsAction;
import org.talleto.addon.search.actionable.action.searchtree.DeleteSearchFolderAction;
import org.talleto.addon.search.actionable.action.searchtree.DiscardResultsAction;
import org.talleto.addon.search.actionable.action.searchtree.MoveResultsAction;
import org.talleto.addon.search.browse.tabs.GeneralSearchResultPanel;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.ActionableItemBase;
import org.talleto.webapp.actionable.model.HierarchicActionableItem;
import org.talleto.webapp.wicket.util.ItemCssClass;

public class SearchResultsActionableItem extends ActionableItemBase implements
        HierarchicActionableItem, SearchActionableItem {

    private final SavedSearchResults savedSearchResults;
    private boolean compactAllowed;
    /**
     * Fetched once at construction, so repositories added later are not seen until a new root item
     * is built.
     */
    private List<LocalRepoDescriptor> deployableLocalRepos;
    private MoveResultsAction moveAction;
    private CopyResultsAction copyAction;
    private DeleteSearchFolderAction deleteAction;

    public SearchResultsActionableItem(SavedSearchResults savedSearchResults) {
        this.savedSearchResults = savedSearchResults;
        deployableLocalRepos = ContextHelper.get().getRepositoryService()
                .getDeployableRepoDescriptors();
        moveAction = new MoveResultsAction(deployableLocalRepos);
        copyAction = new CopyResultsAction(deployableLocalRepos);
        deleteAction = new DeleteSearchFolderAction("Delete Content");
        getActions().add(moveAction);
        getActions().add(copyAction);
        // The discard action needs no field because filterActions never disables it.
        getActions().add(new DiscardResultsAction());
        getActions().add(deleteAction);
    }

    @Override
    public boolean isCompactAllowed() {
        return compactAllowed;
    }

    @Override
    public void setCompactAllowed(boolean compactAllowed) {
        // Unlike folders, the root only records the flag and does not compact itself.
        this.compactAllowed = compactAllowed;
    }

    @Override
    public String getDisplayName() {
        return savedSearchResults.getName();
    }

    @Override
    public String getSavedResultsName() {
        return savedSearchResults.getName();
    }

    @Override
    public String getCssClass() {
        return ItemCssClass.treeSearch.getCssClass();
    }

    @Override
    public Panel newItemDetailsPanel(String id) {
        return new GeneralSearchResultPanel(id, this);
    }

    @Override
    public List<ActionableItem> getChildren(AuthorizationService authService) {
        // Passes an empty relative path together with the full result list, whereas folders pass
        // their own relative path and their narrower list.
        return SearchTreeHierarchyBuilder.getChildren(this, "",
                savedSearchResults.getResults(), getSavedResultsName());
    }

    @Override
    public boolean hasChildren(AuthorizationService authService) {
        return true;
    }

    @Override
    public void filterActions(AuthorizationService authService) {
        // Example: a user with DELETE but no deployable repositories keeps Delete Content and
        // loses Move and Copy. A user without DELETE but with repositories keeps Copy and loses
        // Move and Delete Content. Discard is never disabled here.
        boolean hasDeletePermissions = authService.hasPermission(ArtifactoryPermission.DELETE);
        //Cannot allow move when no write repos or delete permissions exist
        if (!hasDeletePermissions || deployableLocalRepos.isEmpty()) {
            moveAction.setEnabled(false);
        }

        //Cannot allow copy when no write repos are present
        if (deployableLocalRepos.isEmpty()) {
            copyAction.setEnabled(false);
        }

        //Disable delete if no permissions
        if (!hasDeletePermissions) {
            deleteAction.setEnabled(false);
        }
    }

    @Override
    public void removeAllChildren() {
        savedSearchResults.removeAll(savedSearchResults.getResults());
    }

    @Override
    public void removeChildren(List<FileInfo> children) {
        // This is the end of the removal chain started by files and folders; here the saved search
        // itself loses these entries.
        savedSearchResults.removeAll(children);
    }

    @Override
    public SearchActionableItem getParent() {
        // Null marks the top of the tree. Folder removal forwards to getParent() and stops here,
        // because this class forwards nothing further.
        return null;
    }

    @Override
    public List<FileInfo> getDescendants() {
        return savedSearchResults.getResults();
    }

    @Override
    public String getDeleteSuccessMessage() {
        return "Successfully deleted search '" + getSavedResultsName() + "' content.";
    }
}
