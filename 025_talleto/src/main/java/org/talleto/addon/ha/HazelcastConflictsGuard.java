/*
 * Guards any number of keys inside one Hazelcast map named by the category, passing each call to
 * that map's per-key locks. getLock hands out single-key guards over the same service and map, so
 * locks taken through either object act on the same entries.
 */
package org.talleto.addon.ha;

import com.hazelcast.core.IMap;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.storage.common.ConflictsGuard;

public class HazelcastConflictsGuard implements ConflictsGuard<String> {

    private HazelcastService hazelcastService;
    private String category;

    HazelcastConflictsGuard(HazelcastService hazelcastService, String category) {
        this.hazelcastService = hazelcastService;
        this.category = category;
    }

    @Override
    public void unlock(String key) {
        hazelcastService.getMap(category).unlock(key);
    }

    @Override
    public void forceUnlock(String key) {
        hazelcastService.getMap(category).forceUnlock(key);
    }

    @Override
    public boolean tryToLock(String key, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
        return hazelcastService.getMap(category).tryLock(key, timeout, timeoutUnit);
    }

    public int size() {
        return hazelcastService.getMap(category).size();
    }

    @Override
    public boolean isLocked(String key) {
        return hazelcastService.getMap(category).isLocked(key);
    }

    public Set<String> keySet() {
        // The typed local fixes the key type to String, which the generic getMap otherwise leaves
        // to inference.
        IMap<String, Object> map = hazelcastService.getMap(category);
        return map.keySet();
    }

    @Override
    public ConflictGuard getLock(String key) {
        // A new guard is made on each call; lock state is shared through the map, not through this
        // object.
        return new HazelcastConflictGuard(hazelcastService, category, key);
    }
}
