// Stand-in for the server core: the lock of a storage item in the database's locks table (category: the repository,
// key: the path).
package org.talleto.storage.db.locks.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.talleto.repo.RepoPath;
import org.talleto.storage.db.locks.service.DbLocksService;
import org.talleto.storage.fs.lock.provider.LockWrapper;

public class DbMapLockWrapper implements LockWrapper {

    private final RepoPath repoPath;
    private final DbLocksService dbLocksService;
    private final String serverId;

    public DbMapLockWrapper(RepoPath repoPath, DbLocksService dbLocksService, String serverId) {
        this.repoPath = repoPath;
        this.dbLocksService = dbLocksService;
        this.serverId = serverId;
    }

    @Override
    public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
        return dbLocksService.tryLock(repoPath.getRepoKey(), repoPath.getPath(), DbLocksService.owner(serverId),
                timeout, unit);
    }

    @Override
    public void unlock() {
        dbLocksService.unlock(repoPath.getRepoKey(), repoPath.getPath(), DbLocksService.owner(serverId));
    }

    @Override
    public boolean isLocked() {
        return dbLocksService.isLocked(repoPath.getRepoKey(), repoPath.getPath());
    }

    @Override
    public boolean isHeldByCurrentThread() {
        return dbLocksService.isLockedBy(repoPath.getRepoKey(), repoPath.getPath(), DbLocksService.owner(serverId));
    }

    @Override
    public Collection<Thread> getQueuedThreads() {
        return Collections.emptyList();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void forceUnlock() {
        dbLocksService.forceUnlock(repoPath.getRepoKey(), repoPath.getPath());
    }
}
