// Stand-in for the server core: the lock of a storage item, with the item's path.
package org.talleto.storage.fs.lock;

import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.lock.provider.LockWrapper;

public class LockEntryId {

    private final LockWrapper lock;
    private final RepoPath repoPath;

    public LockEntryId(LockWrapper lock, RepoPath repoPath) {
        this.lock = lock;
        this.repoPath = repoPath;
    }

    public LockWrapper getLock() {
        return lock;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }
}
