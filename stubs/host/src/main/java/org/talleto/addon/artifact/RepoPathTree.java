// Stand-in for the server core: a folder of a repository as a tree walk sees it: its local files not yet handled,
// its sub folders, and whether it is done (sealed).
package org.talleto.addon.artifact;

import java.util.Map;

import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;

public interface RepoPathTree {

    RepoPath getFullPath();

    /**
     * The local files of the folder not yet handled, by name (read from storage on first use).
     */
    Map<String, ItemInfo> getChildren();

    /**
     * The sub folders, by name (read from storage on first use).
     */
    Map<String, RepoPathTree> getSubTrees();

    /**
     * Reads the folder's local files and sub folders from storage.
     */
    void reveal();

    /**
     * The sub folder of the relative path (made when missing); a file's info, when given, is that file's, and
     * the folder returned is its parent.
     */
    RepoPathTree add(String relativePath, FileInfo fileInfo);

    /**
     * Marks the file as handled.
     */
    void remove(String name);

    void seal();

    boolean isSealed();

    /**
     * Whether a sub folder is not sealed yet.
     */
    boolean hasMoreOpenFolders();
}
