/*
 * Contract for Helm metadata work. The Async calculation returns at once, while the two Sync
 * variants add blockUntilFinished so the caller waits. All three calculations are deferred until
 * after commit and run through the work queue.
 */
package org.talleto.addon.helm;

import org.talleto.addon.helm.indexer.HelmCalculationWorkItem;
import org.talleto.addon.helm.indexer.HelmVirtualUrlCalculationWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.helm.HelmIndexEvent;
import org.jalrenor.repomd.helm.model.HelmMetadata;

public interface HelmService {

    /**
     * Returns true when the virtual index at the item's custom path has to be rebuilt rather than
     * served from cache.
     */
    boolean shouldCalculateVirtualMetadata(HelmVirtualUrlCalculationWorkItem helmCalculationWorkItem);

    @Async(delayUntilAfterCommit = true, workQueue = true)
    void calculateHelmMetadataAsync(HelmCalculationWorkItem helmCalculationWorkItem);

    @Async(delayUntilAfterCommit = true, workQueue = true, blockUntilFinished = true)
    void calculateHelmMetadataSync(HelmCalculationWorkItem helmCalculationWorkItem);

    @Async(delayUntilAfterCommit = true, workQueue = true, blockUntilFinished = true)
    void calculateHelmVirtualMetadataSync(HelmVirtualUrlCalculationWorkItem helmCalculationWorkItem);

    void reindexRepo(String repoKey, boolean async);

    void addIndexEventToQueue(HelmIndexEvent event, String repoKey);

    HelmMetadata getMetadata(RepoPath chartFile);
}
