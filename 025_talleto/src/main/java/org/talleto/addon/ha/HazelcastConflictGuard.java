/*
 * Lock on one key of a named Hazelcast map. Every operation fetches the map again through the
 * service and delegates to that map's own per-key lock, so the category picks the map and the key
 * picks the entry.
 */
package org.talleto.addon.ha;

import java.util.concurrent.TimeUnit;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.jalrenor.storage.common.ConflictGuard;

public class HazelcastConflictGuard implements ConflictGuard {

    private HazelcastService hazelcastService;
    private String category;
    private String key;

    HazelcastConflictGuard(HazelcastService hazelcastService, String category, String key) {
        this.hazelcastService = hazelcastService;
        this.category = category;
        this.key = key;
    }

    public boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return hazelcastService.getMap(category).tryLock(key, timeout, timeUnit);
    }

    public void unlock() {
        hazelcastService.getMap(category).unlock(key);
    }

    public void forceUnlock() {
        // Releases the key's lock whoever holds it, unlike unlock, which acts for the current
        // owner.
        hazelcastService.getMap(category).forceUnlock(key);
    }

    public boolean isLocked() {
        return hazelcastService.getMap(category).isLocked(key);
    }
}
