// Stand-in for the server core: the locks the storage takes (of items, and of categories of work), per locking kind.
package org.talleto.addon;

import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.storage.common.ConflictsGuard;
import org.talleto.storage.fs.lock.FsItemsVault;

public interface LockingProvider {

    FsItemsVault getFolderLockingMap();

    FsItemsVault getFileLockingMap();

    ConflictGuard getConflictGuard(String key);

    ConflictsGuard getConflictsGuard(String key);
}
