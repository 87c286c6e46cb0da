// Stand-in for the server core: a stored file or folder in a tree walk, with its accepted children.
package org.talleto.storage.fs.tree;

import java.util.List;

import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;

public class ItemNode {

    private final ItemInfo itemInfo;
    private final List<ItemNode> children;

    public ItemNode(ItemInfo itemInfo, List<ItemNode> children) {
        this.itemInfo = itemInfo;
        this.children = children;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }

    public RepoPath getRepoPath() {
        return itemInfo.getRepoPath();
    }

    public boolean isFolder() {
        return itemInfo.isFolder();
    }

    /**
     * The accepted children of a folder; null for a file.
     */
    public List<ItemNode> getChildren() {
        return children;
    }
}
