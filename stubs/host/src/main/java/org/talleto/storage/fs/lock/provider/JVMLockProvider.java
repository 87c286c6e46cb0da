// Stand-in for the server core: the locks of storage items in this process (one re-entrant lock per path).
package org.talleto.storage.fs.lock.provider;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.talleto.repo.RepoPath;

public class JVMLockProvider implements LockProvider {

    private final Map<String, JvmLock> locks = new ConcurrentHashMap<>();

    @Override
    public LockWrapper getLock(RepoPath repoPath) {
        return locks.computeIfAbsent(repoPath.toPath(), path -> new JvmLock());
    }

    private static class JvmLock extends ReentrantLock implements LockWrapper {

        @Override
        public Collection<Thread> getQueuedThreads() {
            return super.getQueuedThreads();
        }

        @Override
        public void destroy() {
        }
    }
}
