// Stand-in for the server core: where the storage items' locks are kept.
package org.talleto.storage.fs.lock;

import org.talleto.repo.RepoPath;

public interface FsItemsVault {

    LockEntryId getLock(RepoPath repoPath);
}
