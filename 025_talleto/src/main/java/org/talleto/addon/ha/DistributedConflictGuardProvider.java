/*
 * Provides cluster-wide locking through Hazelcast. One vault, which makes a HazelcastLockWrapper
 * per key, answers both folder and file locking. Each guard request returns a new Hazelcast-backed
 * guard. A single guard locks the given key inside the "generic" map, while a multi-key guard uses
 * the given key as the map name.
 */
package org.talleto.addon.ha;

import org.talleto.addon.LockingProvider;
import org.talleto.addon.ha.cluster.HazelcastService;
import org.talleto.addon.ha.provider.FsItemsVaultHaMapImpl;
import org.talleto.addon.ha.provider.HazelcastLockWrapper;
import org.talleto.storage.fs.lock.FsItemsVault;
import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.storage.common.ConflictsGuard;

public class DistributedConflictGuardProvider implements LockingProvider {

    private final FsItemsVault fsItemsVaultCache;

    private HazelcastService hazelcastService;

    DistributedConflictGuardProvider(HazelcastService hazelcastService) {
        this.hazelcastService = hazelcastService;
        fsItemsVaultCache = new FsItemsVaultHaMapImpl(
                key -> new HazelcastLockWrapper(key, hazelcastService));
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
        return new HazelcastConflictGuard(hazelcastService, "generic", key);
    }

    @Override
    public ConflictsGuard getConflictsGuard(String key) {
        return new HazelcastConflictsGuard(hazelcastService, key);
    }
}
