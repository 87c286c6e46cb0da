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

    /**
     * Whether the first path is a folder above the second (of the same repository; the root is above all).
     */
    public static boolean isAncestorOf(RepoPath ancestor, RepoPath path) {
        if (ancestor == null || path == null || !ancestor.getRepoKey().equals(path.getRepoKey())) {
            return false;
        }
        String parent = ancestor.getPath() == null ? "" : ancestor.getPath();
        String child = path.getPath() == null ? "" : path.getPath();
        if (parent.isEmpty()) {
            return !child.isEmpty();
        }
        return child.startsWith(parent + "/");
    }
}
