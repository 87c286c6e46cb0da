// Stand-in for the server core: repository paths.
package org.talleto.util;

import javax.annotation.Nullable;

import org.talleto.repo.RepoPath;

public abstract class RepoPathUtils {

    /**
     * The folder the given number of levels above the path (1: its parent); null above the repository root.
     */
    @Nullable
    public static RepoPath getAncestor(RepoPath repoPath, int level) {
        RepoPath ancestor = repoPath;
        for (int i = 0; i < level && ancestor != null; i++) {
            ancestor = ancestor.getParent();
        }
        return ancestor;
    }
}
