// Stand-in for the server core: the locks table of the database (category, key, owner); the stand-in keeps the table
// in this process.
package org.talleto.storage.db.locks.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class DbLocksService {

    private final Map<String, Map<String, String>> owners = new HashMap<>();

    /**
     * The owner of a lock taken by the current thread of this server.
     */
    public static String owner(String serverId) {
        return serverId + ":" + Thread.currentThread().getId();
    }

    public synchronized boolean tryLock(String category, String key, String owner, long timeout, TimeUnit unit)
            throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        Map<String, String> table = owners.computeIfAbsent(category, c -> new HashMap<>());
        while (table.containsKey(key) && !owner.equals(table.get(key))) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        table.put(key, owner);
        return true;
    }

    public synchronized void unlock(String category, String key, String owner) {
        Map<String, String> table = owners.get(category);
        if (table == null || !owner.equals(table.get(key))) {
            throw new IllegalMonitorStateException("Lock " + category + "/" + key + " is not held by " + owner);
        }
        table.remove(key);
        notifyAll();
    }

    public synchronized void forceUnlock(String category, String key) {
        Map<String, String> table = owners.get(category);
        if (table != null && table.remove(key) != null) {
            notifyAll();
        }
    }

    public synchronized boolean isLocked(String category, String key) {
        Map<String, String> table = owners.get(category);
        return table != null && table.containsKey(key);
    }

    public synchronized boolean isLockedBy(String category, String key, String owner) {
        Map<String, String> table = owners.get(category);
        return table != null && owner.equals(table.get(key));
    }

    public synchronized Set<String> keySet(String category) {
        return new TreeSet<>(owners.getOrDefault(category, Map.of()).keySet());
    }
}
