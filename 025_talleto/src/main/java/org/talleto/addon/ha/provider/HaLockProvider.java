/*
 * Supplies file-storage locks backed by cluster locks: each request fetches a lock from the
 * Hazelcast service, keyed by the repo path's toPath() string, and wraps it as a LockWrapper.
 */
package org.talleto.addon.ha.provider;

import com.hazelcast.core.ILock;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.lock.provider.LockProvider;
import org.talleto.storage.fs.lock.provider.LockWrapper;

public class HaLockProvider implements LockProvider {

    private final HazelcastService hazelcastService;

    public HaLockProvider(HazelcastService hazelcastService) {
        this.hazelcastService = hazelcastService;
    }

    @Override
    public LockWrapper getLock(RepoPath repoPath) {
        ILock lock = hazelcastService.getLock(repoPath.toPath());
        return new HaLockWrapper(lock);
    }
}
