/*
 * Exposes one named Hazelcast-backed map as a LockingMap, where each key is a file name that can
 * be locked across the cluster. The instance holds only the service and the map name fixed at
 * construction. Every method forwards to the matching map-lock call on the service with that name,
 * so whether a key is also added or removed when it is locked is decided by the service.
 */
package org.talleto.addon.ha.provider;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.jalrenor.storage.common.LockingMap;

public class HaLockingMap implements LockingMap {

    private final HazelcastService hazelcastService;
    private final String mapName;

    public HaLockingMap(HazelcastService hazelcastService, String mapName) {
        this.hazelcastService = hazelcastService;
        this.mapName = mapName;
    }

    @Override
    public boolean tryAddAndLock(String fileName, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return hazelcastService.tryLockOnMap(mapName, fileName, timeout, timeUnit);
    }

    @Override
    public void removeAndUnlock(String key) {
        hazelcastService.unlockOnMap(mapName, key);
    }

    @Override
    public void removeAndForceUnlock(String key) {
        hazelcastService.forceUnlockOnMap(mapName, key);
    }

    @Override
    public boolean isLocked(String key) {
        return hazelcastService.isLockOnMap(mapName, key);
    }

    @Override
    public int size() {
        return hazelcastService.lockingMapSize(mapName);
    }

    @Override
    public Set<String> keySet() {
        return hazelcastService.lockingMapKeySet(mapName);
    }
}
