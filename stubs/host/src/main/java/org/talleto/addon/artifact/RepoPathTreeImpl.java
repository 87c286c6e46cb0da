// Stand-in for the server core: a folder of a repository as a tree walk sees it, its children read through the
// given function on first use.
package org.talleto.addon.artifact;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public class RepoPathTreeImpl implements RepoPathTree {

    private final RepoPath fullPath;
    private final Function<RepoPath, List<ItemInfo>> childrenOf;
    private final Map<String, ItemInfo> children = new LinkedHashMap<>();
    private final Map<String, RepoPathTree> subTrees = new LinkedHashMap<>();
    private boolean revealed;
    private boolean sealed;

    /**
     * The root of a repository.
     */
    public RepoPathTreeImpl(String repoKey, Function<RepoPath, List<ItemInfo>> childrenOf, boolean revealed) {
        this(RepoPathFactory.create(repoKey, ""), childrenOf, revealed);
    }

    private RepoPathTreeImpl(RepoPath fullPath, Function<RepoPath, List<ItemInfo>> childrenOf, boolean revealed) {
        this.fullPath = fullPath;
        this.childrenOf = childrenOf;
        this.revealed = revealed;
    }

    @Override
    public RepoPath getFullPath() {
        return fullPath;
    }

    @Override
    public Map<String, ItemInfo> getChildren() {
        reveal();
        return children;
    }

    @Override
    public Map<String, RepoPathTree> getSubTrees() {
        reveal();
        return subTrees;
    }

    @Override
    public void reveal() {
        if (revealed) {
            return;
        }
        revealed = true;
        for (ItemInfo child : childrenOf.apply(fullPath)) {
            if (child.isFolder()) {
                subTrees.putIfAbsent(child.getName(), new RepoPathTreeImpl(child.getRepoPath(), childrenOf, false));
            } else {
                children.put(child.getName(), child);
            }
        }
    }

    @Override
    public RepoPathTree add(String relativePath, FileInfo fileInfo) {
        RepoPathTree folder = this;
        String path = relativePath == null ? "" : relativePath.replaceAll("^/+|/+$", "");
        if (!path.isEmpty()) {
            for (String name : path.split("/")) {
                RepoPathTreeImpl current = (RepoPathTreeImpl) folder;
                current.reveal();
                RepoPathTree next = current.subTrees.get(name);
                if (next == null) {
                    String childPath = current.fullPath.getPath() == null || current.fullPath.getPath().isEmpty()
                            ? name : current.fullPath.getPath() + "/" + name;
                    next = new RepoPathTreeImpl(RepoPathFactory.create(fullPath.getRepoKey(), childPath), childrenOf,
                            false);
                    current.subTrees.put(name, next);
                }
                folder = next;
            }
        }
        folder.reveal();
        return folder;
    }

    @Override
    public void remove(String name) {
        reveal();
        children.remove(name);
    }

    @Override
    public void seal() {
        sealed = true;
    }

    @Override
    public boolean isSealed() {
        return sealed;
    }

    @Override
    public boolean hasMoreOpenFolders() {
        return getSubTrees().values().stream().anyMatch(tree -> !tree.isSealed());
    }
}
