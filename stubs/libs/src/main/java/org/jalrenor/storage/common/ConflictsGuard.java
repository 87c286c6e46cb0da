// Stand-in for the maker's storage library: the locks of a category, one per key.
package org.jalrenor.storage.common;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface ConflictsGuard<K> {

    ConflictGuard getLock(K key);

    boolean tryToLock(K key, long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock(K key);

    void forceUnlock(K key);

    boolean isLocked(K key);

    int size();

    Set<K> keySet();
}
