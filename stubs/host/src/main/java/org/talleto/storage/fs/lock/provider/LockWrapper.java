// Stand-in for the server core: a lock of one storage item (of this process, the database or the cluster).
package org.talleto.storage.fs.lock.provider;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface LockWrapper {

    boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException;

    void unlock();

    boolean isLocked();

    boolean isHeldByCurrentThread();

    Collection<Thread> getQueuedThreads();

    void destroy();

    /**
     * Releases the lock whoever holds it.
     */
    default void forceUnlock() {
        unlock();
    }
}
