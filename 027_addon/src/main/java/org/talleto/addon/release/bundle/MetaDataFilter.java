/*
 * Strips metadata files from a release bundle's item map. Every path is tested against each
 * injected MetaDataChecker, together with its repository key and type. An entry is dropped as soon
 * as any checker flags it, and the remaining entries are collected into a new map.
 */
package org.talleto.addon.release.bundle;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.api.repo.RepositoryService;
import org.talleto.api.rest.release.ReleaseBundleResult;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.cache.expirable.MetaDataChecker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetaDataFilter {

    @Autowired
    private List<MetaDataChecker> metaDataCheckers;
    @Autowired
    private RepositoryService repoService;

    public Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> filterMetaData(
            Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items) {
        // The keys come from an existing map and are therefore unique, so toMap never hits a
        // duplicate key here.
        return items.entrySet().stream()
                .filter(entry -> !isMetaData(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private boolean isMetaData(RepoPath repoPath) {
        String repoKey = repoPath.getRepoKey();
        String path = repoPath.getPath();
        // Stops at the first checker that reports metadata; the repository type is looked up again
        // for each checker that is asked.
        for (MetaDataChecker metaDataChecker : metaDataCheckers) {
            if (metaDataChecker.isMetadata(getRepoType(repoKey), repoKey, path)) {
                return true;
            }
        }
        return false;
    }

    private RepoType getRepoType(String repoKey) {
        return repoService.repoDescriptorByKey(repoKey).getType();
    }
}
