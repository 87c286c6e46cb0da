/*
 * Provides database-backed locking. Folder and file locking requests both get one shared vault,
 * which creates a DbMapLockWrapper per repository path on demand. Each guard request builds a new
 * DB guard. All of these are bound to the same locks service and this member's server id, so every
 * lock taken here is recorded against this member.
 */
package org.talleto.addon.ha;

import org.talleto.addon.LockingProvider;
import org.talleto.addon.ha.provider.FsItemsVaultHaMapImpl;
import org.talleto.storage.db.locks.provider.DbMapLockWrapper;
import org.talleto.storage.db.locks.service.DBConflictGuard;
import org.talleto.storage.db.locks.service.DBConflictsGuard;
import org.talleto.storage.db.locks.service.DbLocksService;
import org.talleto.storage.fs.lock.FsItemsVault;
import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.storage.common.ConflictsGuard;

public class DbConflictGuardProvider implements LockingProvider {

    private final FsItemsVault fsItemsVaultCache;

    private DbLocksService dbLocksService;
    private String currentMemberServerId;

    public DbConflictGuardProvider(DbLocksService dbLocksService, String currentMemberServerId) {
        this.dbLocksService = dbLocksService;
        this.currentMemberServerId = currentMemberServerId;
        // The lambda captures the constructor arguments, so every wrapper the vault creates shares
        // this provider's locks service and member id.
        fsItemsVaultCache = new FsItemsVaultHaMapImpl(repoPath -> new DbMapLockWrapper(repoPath, dbLocksService, currentMemberServerId));
    }

    @Override
    public FsItemsVault getFolderLockingMap() {
        return fsItemsVaultCache;
    }

    @Override
    public FsItemsVault getFileLockingMap() {
        return fsItemsVaultCache;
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
