// Stand-in for the server core's web UI: deletes the item from its repository, with the outcome as feedback.
package org.talleto.webapp.actionable.action;

import org.apache.wicket.Session;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.StatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.actionable.event.RepoAwareItemEvent;

public class DeleteAction extends ItemAction {

    public static final String ACTION_NAME = "Delete";

    public DeleteAction() {
        super(ACTION_NAME);
    }

    @Override
    public void onAction(ItemEvent e) {
        deleteItem(new RepoAwareItemEvent(e));
    }

    @Override
    public String getConfirmationMessage(ActionableItem actionableItem) {
        return "Are you sure you wish to delete '" + actionableItem.getDisplayName() + "'?";
    }

    protected void deleteItem(RepoAwareItemEvent e) {
        RepoPath repoPath = ((org.talleto.webapp.actionable.RepoAwareActionableItem) e.getSource()).getRepoPath();
        StatusHolder status = callUndeploy(repoPath);
        if (status.isError()) {
            Session.get().error("Could not delete '" + repoPath + "'.");
        } else {
            Session.get().info("Successfully deleted '" + repoPath + "'.");
        }
    }

    protected StatusHolder callUndeploy(RepoPath repoPath) {
        return getRepoService().undeploy(repoPath);
    }

    protected RepositoryService getRepoService() {
        return ContextHelper.get().getRepositoryService();
    }
}
