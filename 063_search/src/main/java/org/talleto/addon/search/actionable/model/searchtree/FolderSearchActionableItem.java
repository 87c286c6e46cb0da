/*
 * Represents a folder in the search tree that groups result files under a relative path. Children
 * are computed on demand from the folder's list of result files and are not cached between calls.
 * When compaction is allowed, a chain of folders where each holds exactly one subfolder is merged
 * into a single node, whose name joins the segments with '/'. Removal walks upward: each folder
 * drops the files from its own list and passes them to its parent, until the root updates the
 * saved search.
 */
package org.talleto.addon.search.actionable.model.searchtree;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.talleto.addon.search.actionable.action.searchtree.DeleteSearchFolderAction;
import org.talleto.addon.search.actionable.action.searchtree.RemoveItemFromResultsAction;
import org.talleto.addon.search.browse.tabs.GeneralTabPanel;
import org.talleto.addon.wicket.PropertiesWebAddon;
import org.talleto.api.security.AuthorizationService;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.FileInfo;
import org.talleto.fs.FolderInfo;
import org.talleto.repo.RepoPath;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.CannonicalEnabledActionableFolder;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.model.HierarchicActionableItem;
import org.talleto.webapp.wicket.util.ItemCssClass;

public class FolderSearchActionableItem extends BaseSearchActionableItem implements
        HierarchicActionableItem, SearchActionableItem, CannonicalEnabledActionableFolder {
    /**
     * Starts as this folder's info but is replaced by the deepest folder of a compacted chain.
     * From then on it drives the children, the canonical path, the properties tab and the delete
     * message.
     */
    private FolderInfo folderInfo;
    private String displayName;
    private boolean compactAllowed;
    private boolean compacted;
    /**
     * The result files under this folder. The same list object is used for children, descendants,
     * the properties tab and removal.
     */
    private List<FileInfo> searchResults;
    private SearchActionableItem parent;
    private ItemAction deleteAction;

    public FolderSearchActionableItem(SearchActionableItem parent, RepoPath repoPath,
            String savedResultsName, List<FileInfo> searchResults) {
        super(repoPath, savedResultsName);
        this.parent = parent;
        this.searchResults = searchResults;
        folderInfo = InfoFactoryHolder.get().createFolderInfo(repoPath);
        displayName = folderInfo.getName();
        addActions();
    }

    private void compact() {
        // Example: folder a holds only b, b holds only c, and c holds two entries. Compaction ends
        // with displayName "a/b/c", folderInfo set to c's and compacted true. If a has more than
        // one child, nothing changes.
        StringBuilder compactedName = new StringBuilder(displayName);
        FolderSearchActionableItem next = getNextCompactedFolder();
        while (next != null) {
            compacted = true;
            folderInfo = next.getFolderInfo();
            compactedName.append('/').append(next.getDisplayName());
            next = next.getNextCompactedFolder();
        }
        displayName = compactedName.toString();
    }

    private FolderSearchActionableItem getNextCompactedFolder() {
        // getChildren here ignores its authorization argument, so passing null is enough to count
        // the children.
        List<ActionableItem> children = getChildren((AuthorizationService) null);
        if (children.size() != 1) {
            return null;
        }
        ActionableItem firstChild = children.get(0);
        if (!(firstChild instanceof FolderSearchActionableItem)) {
            return null;
        }
        return (FolderSearchActionableItem) firstChild;
    }

    @Override
    public boolean isCompactAllowed() {
        return compactAllowed;
    }

    @Override
    public void setCompactAllowed(boolean compactAllowed) {
        this.compactAllowed = compactAllowed;
        // Compaction runs at the moment it is allowed. Clearing the flag later leaves the merged
        // name and folder in place.
        if (compactAllowed) {
            compact();
        }
    }

    @Override
    public RepoPath getCanonicalPath() {
        // After compaction this is the path of the deepest merged folder, not the path given to
        // the constructor.
        return getFolderInfo().getRepoPath();
    }

    private void addActions() {
        Set<ItemAction> actions = getActions();
        RemoveItemFromResultsAction removeAction = new RemoveItemFromResultsAction();
        actions.add(removeAction);
        deleteAction = new DeleteSearchFolderAction("Delete");
        actions.add(deleteAction);
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public List<ActionableItem> getChildren(@Nullable AuthorizationService authService) {
        // Uses the current folderInfo, so a compacted node lists the deepest folder's children
        // directly.
        return SearchTreeHierarchyBuilder.getChildren(this, folderInfo.getRelPath(), searchResults,
                getSavedResultsName());
    }

    @Override
    public boolean hasChildren(AuthorizationService authService) {
        // Returns true without computing any children.
        return true;
    }

    @Override
    public String getCssClass() {
        return compacted ? ItemCssClass.folderCompact.getCssClass() : ItemCssClass.folder.getCssClass();
    }

    @Override
    public void filterActions(AuthorizationService authService) {
        //Cannot allow delete if don't have the permissions
        if (!authService.hasPermission(ArtifactoryPermission.DELETE)) {
            deleteAction.setEnabled(false);
        }
    }

    @Override
    public void addTabs(List<ITab> tabs) {
        tabs.add(new AbstractTab(Model.of("General")) {
            @Override
            public Panel getPanel(String panelId) {
                return new GeneralTabPanel(panelId, FolderSearchActionableItem.this);
            }
        });
        // get the properties tab panel from the properties addon
        PropertiesWebAddon propertiesWebAddon = getAddonsProvider().addonByType(
                PropertiesWebAddon.class);
        ITab propertiesPanel = propertiesWebAddon.getSearchPropertiesTabPanel(
                folderInfo, searchResults);
        tabs.add(propertiesPanel);
    }

    @Override
    public void removeAllChildren() {
        // Forwards this folder's whole result list to the parent without trimming its own list
        // first.
        getParent().removeChildren(searchResults);
    }

    @Override
    public void removeChildren(List<FileInfo> children) {
        // The local list is trimmed first, and then the same files travel upward. getParent() must
        // be non-null here.
        searchResults.removeAll(children);
        getParent().removeChildren(children);
    }

    @Override
    public SearchActionableItem getParent() {
        return parent;
    }

    @Override
    public List<FileInfo> getDescendants() {
        return searchResults;
    }

    @Override
    public String getDeleteSuccessMessage() {
        return "Successfully deleted folder '" + folderInfo.getRepoPath() + "'.";
    }
}
