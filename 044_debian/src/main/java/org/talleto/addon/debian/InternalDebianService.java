/*
 * Extends the Debian service with internal entry points: propagating cache eviction from an event
 * path, and sync and async variants of local and virtual metadata calculation that take work
 * items. Within each pair the Sync method's annotation adds blockUntilFinished = true, and both
 * variants set workQueue and delayUntilAfterCommit.
 */
package org.talleto.addon.debian;

import org.talleto.addon.debian.index.DebianCalculationWorkItem;
import org.talleto.addon.debian.index.DebianVirtualMetadataWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;

public interface InternalDebianService extends DebianService {

    @Async
    void propagateCacheEviction(RepoPath eventPath);

    @Async(workQueue = true, delayUntilAfterCommit = true)
    void calculateDebianMetadataInternalAsync(DebianCalculationWorkItem calcEvent);

    @Async(workQueue = true, delayUntilAfterCommit = true, blockUntilFinished = true)
    void calculateDebianMetadataInternalSync(DebianCalculationWorkItem calcEvent);

    @Async(workQueue = true, delayUntilAfterCommit = true, blockUntilFinished = true)
    void calculateDebianVirtualMetadataSync(DebianVirtualMetadataWorkItem virtualMetadataWorkItem);

    @Async(workQueue = true, delayUntilAfterCommit = true)
    void calculateDebianVirtualMetadataAsync(DebianVirtualMetadataWorkItem virtualMetadataWorkItem);
}
