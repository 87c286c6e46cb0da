// Stand-in for the server core: runs storage queries by walking the stored items of the repositories named
// (local repositories, caches, virtual repositories' own storage).
package org.talleto.sapi.search;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemTree;

import java.util.ArrayList;
import java.util.List;

@Service
public class VfsQueryServiceImpl implements VfsQueryService {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public VfsQuery createQuery() {
        return new VfsQuery(this::items);
    }

    private List<ItemInfo> items(VfsQuery query) {
        List<ItemInfo> items = new ArrayList<>();
        for (String key : query.getRepoKeys()) {
            Repo repo = repositoryService.repositoryByKey(key);
            LocalRepo storage = repo instanceof VirtualRepo ? ((VirtualRepo) repo).getStorage()
                    : repo instanceof RemoteRepo ? ((RemoteRepo) repo).getLocalCacheRepo()
                    : repo instanceof LocalRepo ? (LocalRepo) repo : null;
            if (storage == null || !storage.getFile("").isDirectory()) {
                continue;
            }
            ItemNode root = new ItemTree(RepoPathFactory.create(storage.getKey(), ""), info -> true) {
                @Override
                protected LocalRepo storageOf(String repoKey) {
                    return storage;
                }
            }.getRootNode();
            collect(root, query.getResultType(), items);
        }
        return items;
    }

    private static void collect(ItemNode node, VfsQueryResultType type, List<ItemInfo> items) {
        if (node == null) {
            return;
        }
        ItemInfo info = node.getItemInfo();
        boolean wanted = type == VfsQueryResultType.ANY_ITEM || (type == VfsQueryResultType.FILE) != info.isFolder();
        if (wanted && !info.getRelPath().isEmpty()) {
            items.add(info);
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, type, items));
        }
    }
}
