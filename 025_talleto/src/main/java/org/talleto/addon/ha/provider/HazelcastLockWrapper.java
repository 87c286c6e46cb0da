/*
 * Implements LockWrapper as a Hazelcast map key lock: the repository key names the map and the
 * path is the locked key. Two wrappers for the same path therefore contend for the same lock. The
 * acquiring thread is remembered only in this object, and isHeldByCurrentThread combines that
 * local record with the map's locked state.
 */
package org.talleto.addon.ha.provider;

import com.google.common.collect.Lists;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.talleto.addon.ha.cluster.HazelcastServiceImpl;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.lock.provider.LockWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * protects concurrent access to HA cached data
 *
 * maintains current holder thread
 *
 */
public class HazelcastLockWrapper implements LockWrapper {
    private static final Logger log = LoggerFactory.getLogger(HazelcastLockWrapper.class);


    private final String mapName;
    private final String key;
    private final HazelcastInstance hazelcastInstance;
    private Thread currentThread;

    public HazelcastLockWrapper(RepoPath repoPath,HazelcastService hazelcastService) {
        // Needs the HazelcastServiceImpl implementation; any other HazelcastService fails this
        // cast with ClassCastException.
        this.hazelcastInstance = ((HazelcastServiceImpl) hazelcastService).getHazelcastInstance();
        this.mapName = repoPath.getRepoKey();
        this.key=repoPath.getPath();
    }

    private IMap<Object, Object> getMap() {
        return hazelcastInstance.getMap(mapName);
    }

    @Override
    public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
        log.trace("before tryLock {}/{}",mapName,key);
        long leaseTime = ConstantValues.hazelcastMaxLockLeaseTime.getLong();
        boolean success;
        // A positive configured lease releases the lock by itself after that many minutes; zero or
        // less keeps it until unlocked.
        if (leaseTime > 0) {
            success = hazelcastInstance.getMap(mapName).tryLock(key, timeout, unit, leaseTime, TimeUnit.MINUTES);
        } else {
            success = hazelcastInstance.getMap(mapName).tryLock(key, timeout, unit);
        }
        // The holder is recorded only on success, so a timed-out attempt leaves any earlier value
        // untouched.
        if (success) {
            this.currentThread = Thread.currentThread();
        }
        log.trace("after tryLock {}/{}: {}", mapName, key, success);
        return success;
    }

    @Override
    public void unlock() {
        log.trace("unlock {}/{}", mapName, key);
        getMap().unlock(key);
        this.currentThread = null;
    }

    @Override
    public boolean isLocked() {
        // Errors from the cluster are logged and reported as not locked.
        try {
            return getMap().isLocked(key);
        }catch (Exception e) {
            log.error("Exception checking for lock on object: "+e.getMessage(),e);
        }
        return false;
    }

    @Override
    public boolean isHeldByCurrentThread() {
        // True only when this thread made the last successful tryLock and the key still shows as
        // locked.
        return Thread.currentThread().equals(currentThread) && isLocked();
    }

    @Override
    public Collection<Thread> getQueuedThreads() {
        //queued threads are not tracked
        return Lists.newArrayList();
    }

    @Override
    public void destroy() {
        //nothing to do
    }

    @Override
    public void forceUnlock() {
        // Releases the key no matter which thread or node holds it. currentThread is cleared as
        // well.
        getMap().forceUnlock(key);
        this.currentThread = null;
    }
}
