/*
 * Adapts a Hazelcast ILock to the storage LockWrapper interface by forwarding each call to the
 * wrapped lock.
 */
package org.talleto.addon.ha.provider;

import com.hazelcast.core.ILock;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.talleto.storage.fs.lock.provider.LockWrapper;

public class HaLockWrapper implements LockWrapper {

    private ILock delegate;

    public HaLockWrapper(ILock delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.tryLock(timeout, unit);
    }

    @Override
    public void unlock() {
        delegate.unlock();
    }

    @Override
    public boolean isLocked() {
        return delegate.isLocked();
    }

    /**
     * Ownership is decided by the cluster lock itself, through isLockedByCurrentThread.
     */
    @Override
    public boolean isHeldByCurrentThread() {
        return delegate.isLockedByCurrentThread();
    }

    @Override
    public Collection<Thread> getQueuedThreads() {
        // queued threads are not tracked
        return Collections.emptyList();
    }

    /**
     * Destroys the distributed lock object across the cluster instead of only releasing it; unlock
     * is the call that releases it.
     */
    @Override
    public void destroy() {
        delegate.destroy();
    }
}
