// Stand-in for the server core: runs an item query by walking the stored files and folders of every local
// repository and cache.
package org.talleto.aql;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AqlServiceImpl implements AqlService {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public AqlEagerResult<AqlItem> executeQueryEager(AqlApiElement query) {
        List<AqlItem> results = new ArrayList<>();
        for (RepoDescriptor descriptor : repositoryService.getAllRepoDescriptors()) {
            if (descriptor instanceof LocalRepoDescriptor) {
                LocalRepo repo = repositoryService.localOrCachedRepositoryByKey(descriptor.getKey());
                walk(repo.getKey(), repo.getFile(""), ".", query, results);
            }
        }
        return new AqlEagerResult<>(results);
    }

    private void walk(String repoKey, File folder, String path, AqlApiElement query, List<AqlItem> results) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            AqlItem item = new AqlItem(repoKey, path, child.getName(), child.isDirectory());
            if (query.getFilter().test(item)) {
                results.add(item);
            }
            if (child.isDirectory()) {
                walk(repoKey, child, ".".equals(path) ? child.getName() : path + "/" + child.getName(), query, results);
            }
        }
    }
}
