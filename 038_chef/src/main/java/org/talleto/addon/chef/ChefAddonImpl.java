/*
 * Connects the Chef addon interface to ChefService and the repository service, and keeps no state
 * beyond these two injected services. A stored file becomes a single-cookbook index work item, and
 * indexed cookbook metadata is read back into a ChefCookbookInfo. Full reindexing is delegated by
 * repository key. When a repository changes, a metadata recalculation is queued for each virtual
 * repository that aggregates it. ChefService declares single-cookbook indexing and virtual
 * recalculation as async work-queue calls that run after commit.
 */
package org.talleto.addon.chef;

import java.util.List;

import org.talleto.addon.chef.index.ChefCookbookWorkItem;
import org.talleto.addon.chef.index.ChefVirtualCookbooksWorkItem;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.CollectionUtils;
import org.jalrenor.repomd.chef.model.CookbookMetadata;
import org.jalrenor.repomd.chef.util.ChefUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ChefAddonImpl implements ChefAddon {
    private static final Logger log = LoggerFactory.getLogger(ChefAddonImpl.class);

    @Autowired
    private ChefService chefService;

    @Autowired
    private InternalRepositoryService internalRepoService;

    public boolean isDefault() {
        return false;
    }

    @Override
    public void addCookbook(FileInfo fileInfo) {
        // The work item carries only the file's repo path, so the service must re-read the
        // cookbook from storage when the queued work runs after the surrounding commit.
        ChefCookbookWorkItem chefCookbookWorkItem = new ChefCookbookWorkItem(fileInfo.getRepoPath());
        chefService.extractAndIndexSingleChefCookbook(chefCookbookWorkItem);
    }

    public ChefCookbookInfo getChefCookbookInfo(RepoPath repoPath) {
        CookbookMetadata cookbookMetadata = chefService.getCookbookMetadata(repoPath);
        // getCookbookInfo tolerates null metadata, so a path with no indexed cookbook yields an
        // empty info object rather than null.
        return getCookbookInfo(cookbookMetadata);
    }

    public boolean isChefCookbookFile(String name) {
        return ChefUtils.isPossiblyChefCookbook(name);
    }

    /**
     * Recalculate all chef cookbooks.
     *
     * @param repoKey
     * @param indexAsync Whether the reindex runs asynchronously
     */
    @Override
    public void recalculateAll(String repoKey, boolean indexAsync) {
        // Only the key is used to build the path, and the indexAsync flag is passed through
        // unchanged to decide how the service runs the reindex.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        chefService.reindexAll(repoPath, indexAsync);
    }

    /**
     * Utility method for recalculation of metadata of all virtual repos aggregating a chef repository
     */
    public void calculateVirtualRepoMetadata(String changedRepoKey, String baseUrl) {
        log.trace("Checking if virtual repositories calculation is required for virtual repositories aggregating '{}'" +
                " using baseUrl of '{}'", changedRepoKey, baseUrl);
        // Fetch Virtual repositories that contain the original repository
        RepoDescriptor repoDescriptor = internalRepoService.repoDescriptorByKey(changedRepoKey);
        // An unknown key ends the call after a debug log, before any lookup of aggregating virtual
        // repositories.
        if (repoDescriptor == null) {
            log.debug("Repository '{}' does not exists", changedRepoKey);
            return;
        }
        List<VirtualRepoDescriptor> virtualRepoDescriptors = internalRepoService.getVirtualReposContainingRepo(repoDescriptor);
        // A null or empty result means no virtual repository aggregates this one, so nothing is
        // queued.
        if (CollectionUtils.notNullOrEmpty(virtualRepoDescriptors)) {
            virtualRepoDescriptors.forEach(virtual -> {
                // One work item is queued per virtual repository, each with the same baseUrl; a
                // repository aggregated by two virtuals queues two calculations.
                ChefVirtualCookbooksWorkItem chefCookbookWorkItem = new ChefVirtualCookbooksWorkItem(virtual.getKey(), baseUrl);
                chefService.calculateVirtualRepoMetadata(chefCookbookWorkItem);
            });
        }
    }

    private ChefCookbookInfo getCookbookInfo(CookbookMetadata cookbookMetadata) {
        ChefCookbookInfo chefCookbookInfo = new ChefCookbookInfo();
        // With null metadata every field stays unset; otherwise each value, including the
        // dependencies and platforms, is passed through as returned.
        if (cookbookMetadata != null) {
            chefCookbookInfo.setName(cookbookMetadata.getName());
            chefCookbookInfo.setVersion(cookbookMetadata.getVersion());
            chefCookbookInfo.setDescription(cookbookMetadata.getDescription());
            chefCookbookInfo.setLicense(cookbookMetadata.getLicense());
            chefCookbookInfo.setMaintainer(cookbookMetadata.getMaintainer());
            chefCookbookInfo.setSourceUrl(cookbookMetadata.getSourceUrl());
            chefCookbookInfo.setDependencies(cookbookMetadata.getDependencies());
            chefCookbookInfo.setPlatforms(cookbookMetadata.getPlatforms());
        }
        return chefCookbookInfo;
    }
}
