/*
 * Locks a single repo path across the cluster with a key lock on a Hazelcast map: the map is named
 * by the repo key, and the locked entry is the path inside it. The wrapper also records which
 * local thread acquired the lock, because the map only reports whether the key is locked.
 * isHeldByCurrentThread combines that record with the live map state.
 */
package org.talleto.addon.ha.provider;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.ha.cluster.HazelcastService;
import org.talleto.addon.ha.cluster.HazelcastServiceImpl;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.lock.provider.LockWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaMapLockWrapper implements LockWrapper {

    private static final Logger log = LoggerFactory.getLogger(HaMapLockWrapper.class);
    private final String mapName;
    private final String key;
    private final HazelcastInstance hazelcastInstance;
    private Thread currentThread;

    public HaMapLockWrapper(RepoPath repoPath, HazelcastService hazelcastService) {
        // The service must be a HazelcastServiceImpl, since that class exposes the raw instance;
        // any other implementation fails this cast.
        this.hazelcastInstance = ((HazelcastServiceImpl) hazelcastService).getHazelcastInstance();
        mapName = repoPath.getRepoKey();
        key = repoPath.getPath();
    }

    private IMap<Object, Object> getMap() {
        return hazelcastInstance.getMap(mapName);
    }

    @Override
    public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
        log.trace("before tryLock {}/{}", mapName, key);
        boolean success;
        // a positive lease time (in minutes) bounds how long the lock may be held
        long leaseTime = ConstantValues.hazelcastMaxLockLeaseTime.getLong();
        if (leaseTime > 0) {
            // With a lease, the cluster releases the key on its own once the lease runs out, even
            // if unlock is never called; for example, a value of 10 frees the key ten minutes
            // after it was acquired.
            success = hazelcastInstance.getMap(mapName).tryLock(key, timeout, unit, leaseTime, TimeUnit.MINUTES);
        } else {
            success = hazelcastInstance.getMap(mapName).tryLock(key, timeout, unit);
        }
        if (success) {
            currentThread = Thread.currentThread();
        }
        log.trace("after tryLock {}/{}: {}", mapName, key, success);
        return success;
    }

    @Override
    public void unlock() {
        log.trace("unlock {}/{}", mapName, key);
        // Only the acquiring thread clears the record, but the map unlock below is issued for
        // every caller.
        if (Thread.currentThread().equals(currentThread)) {
            currentThread = null;
        }
        getMap().unlock(key);
    }

    @Override
    public boolean isLocked() {
        try {
            return getMap().isLocked(key);
        } catch (Exception e) {
            log.error("Exception checking for lock on object: " + e.getMessage(), e);
            // Any failure while querying the map is logged and reported as not locked.
            return false;
        }
    }

    @Override
    public boolean isHeldByCurrentThread() {
        // compares against the thread that acquired the lock locally
        if (Thread.currentThread().equals(currentThread)
                && isLocked()) {
            return true;
        }
        return false;
    }

    @Override
    public Collection<Thread> getQueuedThreads() {
        // queued threads are not tracked
        return Collections.emptyList();
    }

    @Override
    public void destroy() {
        // no-op
    }
}
