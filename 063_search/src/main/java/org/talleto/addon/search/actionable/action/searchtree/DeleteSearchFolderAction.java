/*
 * Item action that deletes every file beneath a search tree folder node and then updates the tree,
 * the feedback and the saved search. Each descendant file is undeployed only if the user may
 * delete it. Successful deletions are collected, and all statuses are merged into one holder. The
 * deleted files are then removed from the node, a warning or success message is shown, and the
 * node panel is closed. The node is either removed or collapsed, and if the saved search ends up
 * empty it is discarded and the page reloaded.
 */
package org.talleto.addon.search.actionable.action.searchtree;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.talleto.addon.search.actionable.model.searchtree.SearchActionableItem;
import org.talleto.addon.search.actionable.model.searchtree.SearchResultAware;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.component.panel.feedback.UnescapedFeedbackMessage;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.fs.FileInfo;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.DeleteAction;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;
import org.talleto.webapp.wicket.page.logs.SystemLogsPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSearchFolderAction extends ItemAction {

    private static final Logger log = LoggerFactory.getLogger(DeleteSearchFolderAction.class);

    public static final String ACTION_NAME = "DeleteSearch";

    /**
     * Fixed label returned for every item, set by whoever creates the action.
     */
    private final String displayName;

    public DeleteSearchFolderAction(String displayName) {
        super(ACTION_NAME);
        this.displayName = displayName;
    }

    @Override
    public String getCssClass() {
        return DeleteAction.class.getSimpleName();
    }

    @Override
    public String getDisplayName(ActionableItem actionableItem) {
        return displayName;
    }

    @Override
    public String getConfirmationMessage(ActionableItem actionableItem) {
        // Names the folder in the prompt so that the user can see how much will be removed.
        return "Are you sure you wish to delete all search results under '" + actionableItem.getDisplayName() + "'?";
    }

    public void onAction(ItemEvent e) {
        ActionableItem item = e.getSource();
        if (!(item instanceof SearchActionableItem)) {
            log.error("Unexpected item of type: " + item.getClass());
            return;
        }
        SearchActionableItem searchItem = (SearchActionableItem) item;
        // The descendant list is taken once, before any deletion, and drives the loop below.
        List<FileInfo> filesToDelete = searchItem.getDescendants();
        BasicStatusHolder status = new BasicStatusHolder();
        AuthorizationService authService = ContextHelper.get().getAuthorizationService();
        RepositoryService repoService = ContextHelper.get().getRepositoryService();
        List<FileInfo> deletedFiles = Lists.newArrayList();
        for (FileInfo fileInfo : filesToDelete) {
            if (authService.canDelete(fileInfo.getRepoPath())) {
                BasicStatusHolder result = repoService.undeploy(fileInfo.getRepoPath(), true, true);
                // Only undeploys without an error count as deleted, so files that failed to delete
                // stay in the tree.
                if (!result.isError()) {
                    //The deletes have been actually successful
                    deletedFiles.add(fileInfo);
                }
                // Merged whether or not it failed, so warnings from undeploy also lead to the
                // warning message below.
                status.merge(result);
            } else {
                // Files the user may not delete are skipped with a warning, which is also written
                // to the log.
                status.warn("User has no permissions to delete " + fileInfo.getRelPath(), log);
            }
        }
        // Removes from the node only the files that were actually deleted.
        searchItem.removeChildren(deletedFiles);

        if (status.hasErrors() || status.hasWarnings()) {
            String logs;
            // Only admins get a link to the system logs page, while other users see the plain word
            // "log".
            if (authService.isAdmin()) {
                String absoluteSysLogsUrl = WicketUtils.absoluteMountPathForPage(SystemLogsPage.class);
                logs = "<a href=\"" + absoluteSysLogsUrl + "\">" + "log</a>";
            } else {
                logs = "log";
            }

            Session.get().warn(new UnescapedFeedbackMessage("Some files were not deleted due to insufficient " +
                    "permissions. Please review the " + logs + " for further information."));
        } else {
            Session.get().info(searchItem.getDeleteSuccessMessage());
        }
        // The node panel is removed before the tree changes, so no details of deleted items stay
        // on screen.
        removeNodePanel(e);
        Component componentToRefresh = e.getTargetComponents().getRefreshableComponent();
        // If the refreshable component is not the actions tree, the method returns here, and the
        // saved-search cleanup and feedback refresh below do not run.
        if (!(componentToRefresh instanceof ActionableItemsTree)) {
            return;
        }
        ActionableItemsTree tree = (ActionableItemsTree) componentToRefresh;

        // A node left with no descendants is removed, but a root node, which has no parent, is
        // only collapsed.
        if (searchItem.getDescendants().isEmpty() && (searchItem.getParent() != null)) {
            // no children to show after deletion, remove the current node from the tree
            tree.removeItemNodeFromParent(item);
        } else {
            tree.collapseItemNode(item);
        }
        // The cast requires every search item handled here to also implement SearchResultAware.
        SearchResultAware searchResultsItem = (SearchResultAware) e.getSource();
        //Get the search item name
        String savedSearchName = searchResultsItem.getSavedResultsName();
        //If the saved search has no more results, remove it
        SavedSearchResults savedSearchResults = ArtifactoryWebSession.get().getResults(savedSearchName);
        // When the last result is gone, the set is removed from the session and a new instance of
        // the current page class is requested, so the tree is rebuilt without it.
        if (savedSearchResults.isEmpty()) {
            ArtifactoryWebSession.get().removeResult(savedSearchName);
            //No results left, reload the page
            Page page = e.getTarget().getPage();
            page.setResponsePage(page.getClass());
        }
        AjaxUtils.refreshFeedback(e.getTarget());
    }

    private void removeNodePanel(ItemEvent event) {
        WebMarkupContainer nodaPanelContainer = event.getTargetComponents().getNodePanelContainer();
        // Assumes the node panel container sits directly inside a TreeBrowsePanel, and the cast
        // fails otherwise.
        TreeBrowsePanel browseRepoPanel = (TreeBrowsePanel) nodaPanelContainer.getParent();
        browseRepoPanel.removeNodePanel(event.getTarget());
    }
}
