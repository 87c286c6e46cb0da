/*
 * Deletes expired files from an npm virtual repository's cache in repeated query-and-undeploy
 * batches. cleanCache creates one CleanupStatus and calls cleanupBatch until that status is marked
 * done. A batch marks it done when its query returns no rows or when an undeploy fails, and
 * cleanCache then returns how many files were undeployed. shouldRun limits the cleaner to virtual
 * repositories of npm type.
 */
package org.talleto.addon.npm.repo.cache;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.cleanup.VirtualCacheCleaner;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.search.VfsComparatorType;
import org.talleto.sapi.search.VfsQuery;
import org.talleto.sapi.search.VfsQueryResult;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.sapi.search.VfsQueryService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes expired items from the cache of npm virtual repositories, in batches.
 */
@Component
public class NpmCacheCleaner implements VirtualCacheCleaner {

    private static final Logger log = LoggerFactory.getLogger(NpmCacheCleaner.class);
    private RepositoryService repoService;

    private VfsQueryService vfsQueryService;

    @Autowired
    public NpmCacheCleaner(RepositoryService repoService, VfsQueryService vfsQueryService) {
        this.vfsQueryService = vfsQueryService;
        this.repoService = repoService;
    }

    /**
     * Returns the count of successful undeploys. When a batch fails, files removed in earlier
     * batches, and earlier in the failing batch, are still counted.
     */
    public long cleanCache(VirtualRepo virtualRepo) {
        int npmVirtualCacheExpiredInSeconds = ConstantValues.npmVirtualCacheItemTtlSeconds.getInt();
        log.info("cleaning up npm virtual cache from repo {} ", virtualRepo.getKey());
        long batchSize = ConstantValues.npmVirtualCacheCleanupBatchSize.getLong();
        CleanupStatus cleanupStatus = new CleanupStatus();
        // Each pass re-runs the query, so the loop ends only through the done flag set in
        // cleanupBatch or through the error break below.
        while (!cleanupStatus.isDone()) {
            cleanupBatch(cleanupStatus, batchSize, virtualRepo, npmVirtualCacheExpiredInSeconds);
            if (cleanupStatus.hasErrors()) {
                log.error("Failed to cleanup npm cache of {} {} with {} errors. Aborting...", virtualRepo.getKey(),
                        cleanupStatus.getLastError().getMessage(), cleanupStatus.getErrors().size());
                break;
            }
        }
        return cleanupStatus.deletedCount;
    }

    @Override
    public boolean shouldRun(VirtualRepo virtualRepo) {
        return RepoType.Npm.equals(virtualRepo.getDescriptor().getType());
    }

    private void cleanupBatch(CleanupStatus status, long batchSize, VirtualRepo repo, int expiryTimeInSeconds) {
        // The cutoff is recomputed for each batch from the current time. With a TTL of 3600
        // seconds, a batch run at 12:00 selects files whose modified property is at or before
        // 11:00, in epoch milliseconds.
        long expiryTime = new DateTime().minusSeconds(expiryTimeInSeconds).getMillis();
        VfsQuery query = vfsQueryService.createQuery()
                .expectedResult(VfsQueryResultType.FILE)
                .setSingleRepoKey(repo.getKey())
                .prop("modified")
                .comp(VfsComparatorType.LOWER_THAN_EQUAL)
                .val(expiryTime);
        // At most batchSize rows come back per query.
        VfsQueryResult queryResult = query.execute(batchSize);

        if (queryResult.getCount() <= 0) {
            status.setDone(true);
            return;
        }

        for (VfsQueryRow result : queryResult.getAllRows()) {
            // The first failed undeploy stops the batch: its status is merged into the shared one
            // and done is set, so cleanCache sees the errors, logs them and stops.
            BasicStatusHolder undeployStatus = repoService.undeploy(result.getItem().getRepoPath());
            if (undeployStatus.hasErrors()) {
                log.error("Failed to undeploy virtual cache item {}", result.getItem().getRepoPath());
                status.merge(undeployStatus);
                status.setDone(true);
                return;
            }
            status.increaseDeleted();
        }
    }

    /**
     * Shared across all batches of one cleanCache call. It carries the BasicStatusHolder errors
     * plus the done flag and the deleted count that cleanCache returns.
     */
    class CleanupStatus extends BasicStatusHolder {
        private boolean isDone = false;
        private long deletedCount = 0;

        public boolean isDone() {
            return isDone;
        }

        public void setDone(boolean done) {
            isDone = done;
        }

        void increaseDeleted() {
            deletedCount++;
        }
    }
}
