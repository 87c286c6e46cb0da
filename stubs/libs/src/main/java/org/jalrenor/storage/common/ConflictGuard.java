// Stand-in for the maker's storage library: a lock of one key, taken with a timeout.
package org.jalrenor.storage.common;

import java.util.concurrent.TimeUnit;

public interface ConflictGuard {

    boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock();
}
