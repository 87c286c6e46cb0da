package org.talleto.addon.yum.virtual.index;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.talleto.api.context.ContextHelper;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.RequestContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.lock.LockingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * yum virtual repository index calculation service that listens to events.
 *
 */
@Service
public class YumVirtualCalculatorImpl implements YumVirtualCalculator {

    private final static Logger log = LoggerFactory.getLogger(YumVirtualCalculatorImpl.class);

    @Autowired
    private InternalRepositoryService repoService;

    /**
     * Runs async calculation based on the work item.
     *
     * @param workItem - a work item contain the location to calculate yum metadata indexes for
     */
    @Override
    public void calculateYumVirtualMetadataAsync(YumVirtualCalculationWorkItem workItem) {
        calculateYumVirtualMetadata(workItem.getPath(), workItem.getRequestContext());
    }

    @Override
    public void calculateYumVirtualMetadata(YumVirtualCalculationWorkItem workItem) {
        calculateYumVirtualMetadata(workItem.getPath(), workItem.getRequestContext());
    }

    /**
     * The virtual repo is looked up by the key of the directory path. If no virtual repo has that
     * key, only an error is logged and nothing is written.
     */
    private void calculateYumVirtualMetadata(RepoPath repodataDir, RequestContext requestContext) {
        if (log.isDebugEnabled()) {
            log.debug("Starting virtual yum metadata calculation for path {}", repodataDir.toPath());
        }
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repodataDir.getRepoKey());
        if (virtualRepo == null) {
            log.error("Can't calculate virtual yum metadata for non existing repo {}", repodataDir.getRepoKey());
            return;
        }
        // Cache repos are already filtered out here, so the size check below counts only non-cache
        // repos.
        List<RealRepo> aggregatedRepos = getAggregatedRepos(repodataDir, requestContext, virtualRepo);
        // Merging needs at least two sources. With zero or one, the method returns without
        // touching files that already exist.
        if (aggregatedRepos.size() < 2) {
            log.debug("Repo {} aggregates one or less repositories - no need for yum virtual metadata calculation.",
                    repodataDir.getRepoKey());
            return;
        }
        YumVirtualIndexesCollector collector =
                new YumVirtualIndexesCollector(repodataDir, virtualRepo, aggregatedRepos);
        // The call goes through the container bean so that the @Lock annotations on the interface
        // apply. A direct call on this would bypass them.
        YumVirtualCalculator txMe = ContextHelper.get().beanForType(YumVirtualCalculator.class);
        if (collector.collect()) {
            txMe.writeYumVirtualMetadata(repodataDir, collector);
        } else {
            // Nothing needs merging, so the updated timestamps of the existing merged files are
            // refreshed instead.
            txMe.unexpireIfExists(repodataDir);
        }
    }

    /**
     * Writes virtual indexes in a locked, transactional environment.
     * This is where the magic happens - merging the indexes and saving them under the repodata location.
     * This is also where the merged indexes get saved, so the next time a call is made to fetch one of these indexes,
     * it will return the merged index.
     * See {@link YumVirtualRepoMetadataWriter} to see how the merge actually happens.
     *
     * @param repodataDir      the repodata location to fill with merged indexes
     * @param indexesCollector the collector instance to be used for writing the metadata
     */
    @Override
    public void writeYumVirtualMetadata(RepoPath repodataDir, YumVirtualIndexesCollector indexesCollector) {

        String path = repodataDir.toPath();
        // Every exception is logged and swallowed, so the caller never sees a failed write.
        try {
            log.info("Writing yum virtual metadata in path {}", path);
            YumVirtualRepoMetadataWriter virtualMetadataWriter =
                    new YumVirtualRepoMetadataWriter(repodataDir.getParent(), repoService, indexesCollector);

            virtualMetadataWriter.writeMetadata();

            log.info("Finished calculating virtual Yum metadata for '{}'", path);
        } catch (Exception e) {
            log.error("error writing yum virtual metadata for '{}'", path, e);
        }
    }

    /**
     * Unexpire all caches "aggregating" <b>YUM</b> virtual repositories under the value of repodataDir
     *
     * @param repodataDir repodata location
     */
    @Override
    public void unexpireIfExists(RepoPath repodataDir) {
        // Only direct children that are files are touched; folders are skipped. If the directory
        // is absent, nothing happens.
        if (repoService.virtualItemExists(repodataDir)) {
            if (log.isDebugEnabled()) {
                log.debug("Unexpiring all indexes under path {}", repodataDir.toPath());
            }
            List<ItemInfo> indexes = repoService.getChildren(repodataDir);
            indexes.stream()
                    .filter(item -> !item.isFolder())
                    .map(ItemInfo::getRepoPath)
                    .map(this::getMutableVfsFile)
                    .filter(Objects::nonNull)//will be null when write locked elsewhere or on failure
                    .forEach(index -> index.setUpdated(System.currentTimeMillis()));
        }
    }

    /**
     * Returns null when the virtual repo is missing, when another holder has the path
     * write-locked, or when fetching fails. A file already write-locked by the current holder is
     * reused rather than fetched again.
     */
    private MutableVfsFile getMutableVfsFile(RepoPath path) {
        MutableVfsFile file = null;
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(path.getRepoKey());

        if (virtualRepo != null) {
            try {
                file = (MutableVfsFile) LockingHelper.getIfWriteLockedByMe(path);
                if (file == null && !virtualRepo.isWriteLocked(path)) {
                    file = virtualRepo.getMutableFile(path);//we are not locked and not write locked
                }
            } catch (Exception e) {
                log.warn("Failed to unexpire index at '{}': {}", path.toPath(), e.getMessage());
                log.debug("", e);
            }
        }

        return file;
    }

    /**
     * The order of the download strategy is kept, and cache repos are removed.
     */
    private List<RealRepo> getAggregatedRepos(RepoPath repodataDir, RequestContext requestContext,
            VirtualRepo virtualRepo) {
        return virtualRepo.getDownloadStrategy().assembleSearchRepositoriesList(repodataDir, requestContext).stream()
                .filter(repo -> !repo.isCache())
                .collect(Collectors.toList());
    }
}
