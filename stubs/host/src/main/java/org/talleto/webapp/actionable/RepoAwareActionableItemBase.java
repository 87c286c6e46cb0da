// Stand-in for the server core's web UI: an item (of a repository path) that actions are done on.
package org.talleto.webapp.actionable;

import java.io.Serializable;

import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPath;

public abstract class RepoAwareActionableItemBase implements Serializable, ActionableItem {

    private final RepoPath repoPath;

    protected RepoAwareActionableItemBase(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    private final java.util.Set<org.talleto.webapp.actionable.action.ItemAction> actions = new java.util.LinkedHashSet<>();

    public java.util.Set<org.talleto.webapp.actionable.action.ItemAction> getActions() {
        return actions;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public abstract String getDisplayName();

    public abstract String getCssClass();

    /**
     * Removes the actions the user may not do.
     */
    public abstract void filterActions(AuthorizationService authService);
}
