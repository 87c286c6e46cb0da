/*
 * Defines the conda metadata service: index events enter through requestMetadataCalculation, and
 * recalculation work items run through two work-queue methods that differ in when they run and
 * whether the caller waits.
 */
package org.talleto.addon.conda;

import java.util.Set;

import org.talleto.addon.conda.repomd.CondaArtifactoryService;
import org.talleto.addon.conda.workqueue.CondaRecalculateMetadataWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.Lock;
import org.talleto.spring.ReloadableBean;
import org.jalrenor.repomd.conda.CondaIndexEvent;
import org.jalrenor.repomd.conda.CondaMetadataIndexer;
import org.jalrenor.repomd.conda.model.RepoData;
import org.jalrenor.repomd.conda.model.RepoDataPackage;

public interface CondaService extends ReloadableBean {

    void requestMetadataCalculation(CondaIndexEvent event);

    void reindexRepository(String repoKey, boolean async);

    /**
     * Queued to run only after the caller's transaction commits, as the system user; the caller
     * does not wait for the result.
     */
    @Async(workQueue = true, delayUntilAfterCommit = true, authenticateAsSystem = true)
    void calculateCondaMetadataAsync(CondaRecalculateMetadataWorkItem item);

    /**
     * Uses the same work queue, but the caller blocks until the item finishes.
     */
    @Async(workQueue = true, blockUntilFinished = true, authenticateAsSystem = true)
    void calculateCondaMetadataSync(CondaRecalculateMetadataWorkItem item);

    RepoDataPackage getCondaMetadataModel(RepoPath path, CondaArtifactoryService condaArtifactoryService, CondaMetadataIndexer indexer);

    void updateAssociatedVirtualRepositoriesMetadata(Set<CondaIndexEvent> virtualCandidates);

    @Lock
    void persistBothMetadataFiles(String localKey, String path, RepoData localRepoData, RepoData remoteRepoData);
}
