// Stand-in for the server core: a lock of one key of a category, in the database's locks table.
package org.talleto.storage.db.locks.service;

import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.common.ConflictGuard;

public class DBConflictGuard implements ConflictGuard {

    private final DbLocksService dbLocksService;
    private final String key;
    private final String category;
    private final String serverId;

    public DBConflictGuard(DbLocksService dbLocksService, String key, String category, String serverId) {
        this.dbLocksService = dbLocksService;
        this.key = key;
        this.category = category;
        this.serverId = serverId;
    }

    @Override
    public boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return dbLocksService.tryLock(category, key, DbLocksService.owner(serverId), timeout, timeUnit);
    }

    @Override
    public void unlock() {
        dbLocksService.unlock(category, key, DbLocksService.owner(serverId));
    }
}
