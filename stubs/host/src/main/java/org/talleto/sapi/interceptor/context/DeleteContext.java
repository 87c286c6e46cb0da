// Stand-in for the server core: what a storage interceptor is told of a deletion besides the item.
package org.talleto.sapi.interceptor.context;

import org.talleto.repo.RepoPath;

public class DeleteContext {

    private final RepoPath repoPath;

    /**
     * @param repoPath the path the deletion was asked for (the item or a folder above it)
     */
    public DeleteContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    /**
     * Whether the deletion is the source side of a move (the stand-in's moves tell afterMove, never afterDelete).
     */
    public boolean isTriggeredByMove() {
        return false;
    }
}
