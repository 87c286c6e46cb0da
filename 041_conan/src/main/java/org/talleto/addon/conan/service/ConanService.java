/*
 * Declares the Conan operations a reloadable bean provides: telling reference folders from package
 * folders, reading recipe and package info, counting packages, and queuing background work.
 * Metadata calculation, repository reindex, V2 migration and package indexing are marked @Async.
 * Most of them set delayUntilAfterCommit, and named work queues group related jobs.
 */
package org.talleto.addon.conan.service;

import javax.annotation.Nonnull;

import org.talleto.activity.ActivityDetails;
import org.talleto.addon.conan.indexer.ConanIncrementalIndexWorkItem;
import org.talleto.addon.conan.indexer.ConanIndexWorkItem;
import org.talleto.addon.conan.indexer.ConanMetadataCalculationWorkItem;
import org.talleto.addon.conan.info.ConanPackageInfo;
import org.talleto.addon.conan.info.ConanRecipeInfo;
import org.talleto.addon.conan.migration.ConanV2CalculationWorkItem;
import org.talleto.async.Async;
import org.talleto.async.WorkQueueConfig;
import org.talleto.common.repo.PackageType;
import org.talleto.repo.RepoPath;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.ReloadableBean;
import org.jalrenor.repomd.conan.v2.index.ConanIndexEvent;

@ActivityDetails(PackageType.CONAN)
public interface ConanService extends ReloadableBean, ContextCreationListener {

    boolean isConanV2Ready();

    boolean isConanReferenceFolder(@Nonnull RepoPath repoPath);

    boolean isConanPackageFolder(@Nonnull RepoPath repoPath);

    @Nonnull
    ConanRecipeInfo getRecipeInfo(@Nonnull RepoPath repoPath);

    @Nonnull
    ConanPackageInfo getPackageInfo(@Nonnull RepoPath path);

    int countPackages(@Nonnull RepoPath repoPath);

    /**
     * Takes an index event together with the repository path it applies to.
     */
    void sendEventForCalculation(ConanIndexEvent indexEvent, RepoPath repoPath);

    @Async(delayUntilAfterCommit = true, workQueue = @WorkQueueConfig(name = "Conan Metadata"))
    void calculateConanMetadataAsync(ConanMetadataCalculationWorkItem workItem);

    @Async(delayUntilAfterCommit = true)
    void reindexRepoAsync(String repoKey);

    boolean verifyConanV2State();

    @Async(workQueue = @WorkQueueConfig(name = "Conan V2 Migration"))
    void migrateConanToV2(ConanV2CalculationWorkItem workItem);

    /**
     * Shares the "Conan Packages Index" queue with the synchronous full index below.
     */
    @Async(workQueue = @WorkQueueConfig(name = "Conan Packages Index"), delayUntilAfterCommit = true)
    void executeIncrementalPackageIndex(ConanIncrementalIndexWorkItem rule);

    /**
     * The only method here with blockUntilFinished set, on the same queue as the incremental
     * index.
     */
    @Async(workQueue = @WorkQueueConfig(name = "Conan Packages Index", blockUntilFinished = true))
    void executeSyncPackagesIndex(ConanIndexWorkItem rule);

    /**
     * Same work item type as the synchronous variant, but with no named queue and with
     * delayUntilAfterCommit set.
     */
    @Async(delayUntilAfterCommit = true)
    void executeAsyncPackagesIndex(ConanIndexWorkItem rule);
}
