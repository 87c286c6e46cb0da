/*
 * Reads and extracts module metadata from repository artifacts, fetches module and release
 * listings from a remote repository, and recalculates package and repository indexes. The nullable
 * methods return null when nothing could be read, fetched or parsed. Both calculate methods are
 * annotated to run as work-queue tasks: the per-package one is delayed until after commit, and the
 * repository-wide one has the caller wait until it finishes.
 */
package org.talleto.addon.puppet;

import javax.annotation.Nullable;

import org.talleto.addon.puppet.common.PuppetRepoWorkItem;
import org.talleto.addon.puppet.common.PuppetWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.Releases;

public interface PuppetService {

    @Nullable
    ModuleMetadata getModuleMetadata(RepoPath repoPath);

    @Nullable
    ModuleMetadata extractAndAnnotateModuleMetadata(RepoPath repoPath);

    /**
     * The query narrows results by name, while limit and offset page through them.
     */
    @Nullable
    Modules fetchModules(RemoteRepo remoteRepo, String query, String moduleGroups, int limit, int offset);

    @Nullable
    Modules fetchRootModules(RemoteRepo remoteRepo, String moduleGroups, int limit, int offset);

    @Nullable
    Module fetchModule(RemoteRepo remoteRepo, String name);

    @Nullable
    Releases fetchReleases(RemoteRepo remoteRepo, String query, String moduleGroups, int limit, int offset);

    @Nullable
    Releases fetchRootReleases(RemoteRepo remoteRepo, String moduleGroups, int limit, int offset);

    @Nullable
    Release fetchRelease(RemoteRepo remoteRepo, String name);

    @Async(workQueue = true, delayUntilAfterCommit = true)
    void calculatePuppetMetadataAsync(PuppetWorkItem workItem);

    @Async(workQueue = true, blockUntilFinished = true)
    void calculatePuppetRepoMetadataAsync(PuppetRepoWorkItem workItem);

    void indexLocalRepo(String repoKey);

    boolean isPuppetFile(RepoPath repoPath);
}
