// Stand-in for the server core: the tree of stored items under a path of a local or cache repository, walked with a
// filter.
package org.talleto.storage.fs.tree;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.talleto.api.context.ContextHelper;
import org.talleto.model.xstream.fs.ItemInfoImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;

public class ItemTree {

    private final RepoPath rootRepoPath;
    private final ItemNodeFilter filter;

    /**
     * The tree of every item under the path.
     */
    public ItemTree(RepoPath rootRepoPath) {
        this(rootRepoPath, info -> true);
    }

    public ItemTree(RepoPath rootRepoPath, ItemNodeFilter filter) {
        this.rootRepoPath = rootRepoPath;
        this.filter = filter;
    }

    /**
     * The root node, or null when the path doesn't exist or the filter refuses it.
     */
    @Nullable
    public ItemNode getRootNode() {
        LocalRepo repo = storageOf(rootRepoPath.getRepoKey());
        if (repo == null || !repo.getFile(rootRepoPath.getPath()).exists()) {
            return null;
        }
        return node(repo, rootRepoPath);
    }

    /**
     * The storage the tree walks: the local repository or cache of the key.
     */
    protected LocalRepo storageOf(String repoKey) {
        return ContextHelper.get().beanForType(InternalRepositoryService.class).localOrCachedRepositoryByKey(repoKey);
    }

    private ItemNode node(LocalRepo repo, RepoPath repoPath) {
        ItemInfoImpl info = ItemInfoImpl.of(repo, repoPath);
        if (!filter.accepts(info)) {
            return null;
        }
        if (!info.isFolder()) {
            return new ItemNode(info, null);
        }
        List<ItemNode> children = new ArrayList<>();
        File[] files = repo.getFile(repoPath.getPath()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                if (child.getName().startsWith(".") && child.getName().endsWith(".tmp")) {
                    continue;
                }
                String path = repoPath.getPath().isEmpty() ? child.getName() : repoPath.getPath() + "/" + child.getName();
                ItemNode node = node(repo, RepoPathFactory.create(repoPath.getRepoKey(), path));
                if (node != null) {
                    children.add(node);
                }
            }
        }
        return new ItemNode(info, children);
    }
}
