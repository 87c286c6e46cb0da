// Stand-in for the maker's storage library: locked keys, each held by one owner at a time.
package org.jalrenor.storage.common;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface LockingMap {

    boolean tryAddAndLock(String key, long timeout, TimeUnit timeUnit) throws InterruptedException;

    void removeAndUnlock(String key);

    void removeAndForceUnlock(String key);

    boolean isLocked(String key);

    int size();

    Set<String> keySet();
}
