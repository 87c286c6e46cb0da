// Stand-in for the server core: the storage items' locks of a lock provider, one kept per path.
package org.talleto.storage.fs.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.lock.provider.LockProvider;

public class FsItemsVaultCacheImpl implements FsItemsVault {

    private final LockProvider lockProvider;
    private final Map<RepoPath, LockEntryId> locks = new ConcurrentHashMap<>();

    public FsItemsVaultCacheImpl(LockProvider lockProvider) {
        this.lockProvider = lockProvider;
    }

    @Override
    public LockEntryId getLock(RepoPath repoPath) {
        return locks.computeIfAbsent(repoPath, path -> new LockEntryId(lockProvider.getLock(path), path));
    }
}
