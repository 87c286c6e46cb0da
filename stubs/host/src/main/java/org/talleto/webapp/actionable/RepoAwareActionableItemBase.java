// Stand-in for the server core's web UI: an item (of a repository path) that actions are done on.
package org.talleto.webapp.actionable;

import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;

public abstract class RepoAwareActionableItemBase extends ActionableItemBase implements RepoAwareActionableItem {

    private final RepoPath repoPath;

    protected RepoAwareActionableItemBase(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    protected RepoAwareActionableItemBase(ItemInfo itemInfo) {
        this(itemInfo.getRepoPath());
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public abstract String getDisplayName();

    @Override
    public abstract String getCssClass();

    /**
     * Removes the actions the user may not do.
     */
    @Override
    public abstract void filterActions(AuthorizationService authService);
}
