// Stand-in for the server core: the storage locks the current thread holds (the stand-in takes none).
package org.talleto.storage.fs.lock;

import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

public abstract class LockingHelper {

    /**
     * The item the current thread holds the write lock of, or null.
     */
    public static VfsItem getIfWriteLockedByMe(RepoPath repoPath) {
        return null;
    }
}
