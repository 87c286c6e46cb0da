// Stand-in for the maker's storage library: a LockingMap of this process (one re-entrant lock per key, kept once made).
package org.jalrenor.storage.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class JvmLockingMap implements LockingMap {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    @Override
    public boolean tryAddAndLock(String key, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return locks.computeIfAbsent(key, k -> new ReentrantLock()).tryLock(timeout, timeUnit);
    }

    @Override
    public void removeAndUnlock(String key) {
        ReentrantLock lock = locks.get(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void removeAndForceUnlock(String key) {
        ReentrantLock lock = locks.get(key);
        while (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public boolean isLocked(String key) {
        ReentrantLock lock = locks.get(key);
        return lock != null && lock.isLocked();
    }

    @Override
    public int size() {
        return (int) locks.values().stream().filter(ReentrantLock::isLocked).count();
    }

    @Override
    public Set<String> keySet() {
        return locks.entrySet().stream().filter(entry -> entry.getValue().isLocked()).map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }
}
