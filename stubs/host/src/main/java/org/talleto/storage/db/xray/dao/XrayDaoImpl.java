// Stand-in for the server core: the Xray add-on's database queries, over the stand-in's stored files and properties
// (an item's Xray properties are addressed by the item's id).
package org.talleto.storage.db.xray.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.fs.NodeIds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class XrayDaoImpl implements XrayDao {

    private static final String XRAY_PREFIX = "xray.";

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private PropertiesService propertiesService;

    @Override
    public List<Long> getXrayPropertiesIds() {
        List<Long> ids = new ArrayList<>();
        List<String> repoKeys = new ArrayList<>();
        repositoryService.getLocalRepoDescriptors().forEach(repo -> repoKeys.add(repo.getKey()));
        repositoryService.getRemoteRepoDescriptors().forEach(repo -> repoKeys.add(repo.getKey() + "-cache"));
        for (String repoKey : repoKeys) {
            walkFiles(RepoPathFactory.create(repoKey, ""), file -> {
                if (propertiesService.getProperties(file.getRepoPath()).keySet().stream()
                        .anyMatch(key -> key.startsWith(XRAY_PREFIX))) {
                    ids.add(NodeIds.of(file.getRepoPath()));
                }
            });
        }
        return ids;
    }

    @Override
    public void bulkDeleteXrayProperties(List<Long> propertyIds, int batchThreshold) {
        for (int from = 0; from < propertyIds.size(); from += Math.max(1, batchThreshold)) {
            for (Long id : propertyIds.subList(from, Math.min(propertyIds.size(), from + Math.max(1, batchThreshold)))) {
                RepoPath path = NodeIds.pathOf(id);
                if (path == null) {
                    continue;
                }
                new ArrayList<>(propertiesService.getProperties(path).keySet()).stream()
                        .filter(key -> key.startsWith(XRAY_PREFIX))
                        .forEach(key -> propertiesService.deleteProperty(path, key));
            }
        }
    }

    @Override
    public int getPotentialForIndex(String repoKey, Set<String> extensions, Set<String> artifactNames) {
        int[] count = {0};
        walkFiles(RepoPathFactory.create(repoKey, ""), file -> {
            String name = file.getRepoPath().getName();
            if (artifactNames.contains(name) || extensions.stream().anyMatch(ext -> name.endsWith("." + ext))) {
                count[0]++;
            }
        });
        return count[0];
    }

    private void walkFiles(RepoPath folder, Consumer<ItemInfo> onFile) {
        for (ItemInfo child : repositoryService.getChildren(folder)) {
            if (child.isFolder()) {
                walkFiles(child.getRepoPath(), onFile);
            } else {
                onFile.accept(child);
            }
        }
    }
}
