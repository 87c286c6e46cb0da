// Stand-in for the server core: the locks of a category, one per key, in the database's locks table.
package org.talleto.storage.db.locks.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.storage.common.ConflictsGuard;

public class DBConflictsGuard implements ConflictsGuard<String> {

    private final DbLocksService dbLocksService;
    private final String category;
    private final String serverId;

    public DBConflictsGuard(DbLocksService dbLocksService, String category, String serverId) {
        this.dbLocksService = dbLocksService;
        this.category = category;
        this.serverId = serverId;
    }

    @Override
    public ConflictGuard getLock(String key) {
        return new DBConflictGuard(dbLocksService, key, category, serverId);
    }

    @Override
    public boolean tryToLock(String key, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return dbLocksService.tryLock(category, key, DbLocksService.owner(serverId), timeout, timeUnit);
    }

    @Override
    public void unlock(String key) {
        dbLocksService.unlock(category, key, DbLocksService.owner(serverId));
    }

    @Override
    public void forceUnlock(String key) {
        dbLocksService.forceUnlock(category, key);
    }

    @Override
    public boolean isLocked(String key) {
        return dbLocksService.isLocked(category, key);
    }

    @Override
    public int size() {
        return keySet().size();
    }

    @Override
    public Set<String> keySet() {
        return dbLocksService.keySet(category);
    }
}
