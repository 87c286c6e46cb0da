// Stand-in for the maker's storage library: the locks of a category, one per key (in this process only).
package org.jalrenor.storage.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ConflictsGuard<K> {

    private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

    public ConflictGuard getLock(K key) {
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        return new ConflictGuard() {
            @Override
            public boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
                return lock.tryLock(timeout, timeUnit);
            }

            @Override
            public void unlock() {
                lock.unlock();
            }
        };
    }
}
