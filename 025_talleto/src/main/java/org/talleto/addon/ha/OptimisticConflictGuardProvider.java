/*
 * Mixes in-process and database locking. Folders and files each get their own vault over a
 * separate JVMLockProvider, so those locks live only in this process. Single and multi-key guards
 * are new DB guards tied to the locks service and this member's server id. Unlike the
 * database-only provider, folder and file requests here return different vaults.
 */
package org.talleto.addon.ha;

import org.talleto.addon.LockingProvider;
import org.talleto.storage.db.locks.service.DBConflictGuard;
import org.talleto.storage.db.locks.service.DBConflictsGuard;
import org.talleto.storage.db.locks.service.DbLocksService;
import org.talleto.storage.fs.lock.FsItemsVault;
import org.talleto.storage.fs.lock.FsItemsVaultCacheImpl;
import org.talleto.storage.fs.lock.provider.JVMLockProvider;
import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.storage.common.ConflictsGuard;

public class OptimisticConflictGuardProvider implements LockingProvider {

    private final FsItemsVault folderItemsVaultCache;
    private final FsItemsVault fileItemsVaultCache;

    private DbLocksService dbLocksService;
    private String currentMemberServerId;

    OptimisticConflictGuardProvider(DbLocksService dbLocksService, String currentMemberServerId) {
        this.dbLocksService = dbLocksService;
        this.currentMemberServerId = currentMemberServerId;
        // Two independent vaults, each with its own lock provider, keep folder locks and file
        // locks apart even for the same path key.
        folderItemsVaultCache = new FsItemsVaultCacheImpl(new JVMLockProvider());
        fileItemsVaultCache = new FsItemsVaultCacheImpl(new JVMLockProvider());
    }

    @Override
    public FsItemsVault getFolderLockingMap() {
        return folderItemsVaultCache;
    }

    @Override
    public FsItemsVault getFileLockingMap() {
        return fileItemsVaultCache;
    }

    @Override
    public ConflictGuard getConflictGuard(String key) {
        return new DBConflictGuard(dbLocksService, key, "generic", currentMemberServerId);
    }

    @Override
    public ConflictsGuard getConflictsGuard(String key) {
        return new DBConflictsGuard(dbLocksService, key, currentMemberServerId);
    }
}
