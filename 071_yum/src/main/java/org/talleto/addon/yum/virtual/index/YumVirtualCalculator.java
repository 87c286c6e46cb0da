package org.talleto.addon.yum.virtual.index;

import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.Lock;

/**
 * Service to handle asynchronously yum virtual index calculation events
 */
public interface YumVirtualCalculator {

    /**
     * Asynchronously runs yum metadata calculation based on a {@link WorkItem}
     *
     * @param workItem the work item containing the path to calculate the indexes
     */
    @Async(delayUntilAfterCommit = true, workQueue = true, authenticateAsSystem = true)
    public void calculateYumVirtualMetadataAsync(YumVirtualCalculationWorkItem workItem);

    /**
     * Synchronously runs yum metadata calculation based on a {@link WorkItem}
     *
     * @param workItem the work item containing the path to calculate the indexes
     */
    @Async(workQueue = true, blockUntilFinished = true, authenticateAsSystem = true)
    void calculateYumVirtualMetadata(YumVirtualCalculationWorkItem workItem);

    /**
     * Writes virtual yum metadata indexes, based on the yum indexes on aggregated virtual repos.
     *
     * @param repodataDir      the repodata dir for which to calculate the yum metadata
     * @param indexesCollector a {@link YumVirtualIndexesCollector} containing the merged indexes from aggregated repos
     */
    @Lock
    void writeYumVirtualMetadata(RepoPath repodataDir, YumVirtualIndexesCollector indexesCollector);

    /**
     * Unexpire all caches "aggregating" <b>YUM</b> virtual repositories under the given path
     *
     * @param repodataDir the repodata dir for which to unexpire all inner indexes
     */
    @Lock
    void unexpireIfExists(RepoPath repodataDir);

}
