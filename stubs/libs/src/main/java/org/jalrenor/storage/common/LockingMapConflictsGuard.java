// Stand-in for the maker's storage library: a ConflictsGuard over a LockingMap (by default the locks of this process).
package org.jalrenor.storage.common;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LockingMapConflictsGuard<K> implements ConflictsGuard<K> {

    private final LockingMap map;

    public LockingMapConflictsGuard() {
        this(new JvmLockingMap());
    }

    public LockingMapConflictsGuard(LockingMap map) {
        this.map = map;
    }

    @Override
    public ConflictGuard getLock(K key) {
        return new ConflictGuard() {
            @Override
            public boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
                return LockingMapConflictsGuard.this.tryToLock(key, timeout, timeUnit);
            }

            @Override
            public void unlock() {
                LockingMapConflictsGuard.this.unlock(key);
            }
        };
    }

    @Override
    public boolean tryToLock(K key, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return map.tryAddAndLock(String.valueOf(key), timeout, timeUnit);
    }

    @Override
    public void unlock(K key) {
        map.removeAndUnlock(String.valueOf(key));
    }

    @Override
    public void forceUnlock(K key) {
        map.removeAndForceUnlock(String.valueOf(key));
    }

    @Override
    public boolean isLocked(K key) {
        return map.isLocked(String.valueOf(key));
    }

    @Override
    public int size() {
        return map.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<K> keySet() {
        return (Set<K>) map.keySet();
    }
}
