// Stand-in for the server core: hands out the lock of a storage item.
package org.talleto.storage.fs.lock.provider;

import org.talleto.repo.RepoPath;

public interface LockProvider {

    LockWrapper getLock(RepoPath repoPath);
}
