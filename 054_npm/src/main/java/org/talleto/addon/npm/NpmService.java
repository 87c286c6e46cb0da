/*
 * Defines the npm metadata operations: reading a package's metadata, queuing add and remove index
 * events, and reindexing. The two @Async methods run through a work queue; calculate also waits
 * until the transaction commits.
 */
package org.talleto.addon.npm;

import java.util.Set;

import javax.annotation.Nullable;

import org.talleto.api.repo.Async;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.npm.model.NpmMetadata;

public interface NpmService {
    @Nullable
    NpmMetadata getNpmMetadata(RepoPath repoPath);

    void addOrUpdateNpmPackage(FileInfo fileInfo, Set<String> deletedDistTagsProps);

    void removeNpmPackage(FileInfo fileInfo, Set<String> deletedDistTagsProps);

    @Async(workQueue = true, delayUntilAfterCommit = true)
    void calculateNpmMetadataAsync(NpmMetadataWorkItem npmMetadataWorkItem);

    @Async(workQueue = true)
    void reindexNpmMetadataAsync(NpmMetadataWorkItem npmMetadataWorkItem);

    void reindexRepo(RepoPath repoPath);
}
