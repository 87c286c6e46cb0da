/*
 * Contract for CRAN indexing. Index events are queued per PACKAGES location, and calculations
 * later consume them for a work item. Three methods carry @Async with delayUntilAfterCommit and
 * workQueue set. The two Sync variants also set blockUntilFinished, their only difference from the
 * async method.
 */
package org.talleto.addon.cran;

import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.cran.CranIndexEvent;
import org.jalrenor.repomd.cran.model.CranMetadata;

public interface CranService {

    void addIndexEventToQueue(CranIndexEvent event, String uniqueKey);

    CranMetadata getMetadata(RepoPath repoPath);

    @Async(delayUntilAfterCommit = true, workQueue = true)
    void calculateCranMetadataAsync(CranCalculationWorkItem packageIndexWorkItem);

    @Async(delayUntilAfterCommit = true, workQueue = true, blockUntilFinished = true)
    void calculateCranMetadataSync(CranCalculationWorkItem packageIndexWorkItem);

    @Async(delayUntilAfterCommit = true, workQueue = true, blockUntilFinished = true)
    void calculateCranVirtualMetadataSync(CranCalculationWorkItem cranCalculationWorkItem);

    void reindexRepo(String repoKey, boolean async);

    /**
     * Returns a string hash for a virtual repository path derived from the members the caller may
     * read.
     */
    String getHashByPermissions(String repoKey, RepoPath repoPath);
}
