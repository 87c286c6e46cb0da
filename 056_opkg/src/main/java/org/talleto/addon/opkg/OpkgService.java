/*
 * Sets the contract for Opkg index maintenance. Callers report changed paths, deletions or
 * full-repo requests as calculation events, and the implementation queues, delays and runs them
 * per repository. The two methods marked @Async are declared with delayUntilAfterCommit set.
 */
package org.talleto.addon.opkg;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

public interface OpkgService {

    void forceCacheUpdate(RepoPath repoPath);

    void recalculateEntireRepo(String repoKey, boolean async, boolean writeProps, @Nullable String password);

    void calculateMetadata(RepoPath repoPath, boolean async);

    void calculateMetadata(Set<OpkgCalculationEvent> newEvent, boolean delayed);

    @Async(delayUntilAfterCommit = true)
    void calculateOpkgMetadataInternal(boolean async);

    /**
     * Calculate the Opkg metadata of the affected metadata of deleted root vfs item
     */
    @Async(delayUntilAfterCommit = true)
    void artifactDeleted(VfsItem vfsFileToBeDeleted);

    void generateIndexes(Collection<OpkgCalculationEvent> events, String repoKey) throws InterruptedException;
}
