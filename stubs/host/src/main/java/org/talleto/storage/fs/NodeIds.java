// Stand-in for the server core: the ids of stored items (the core's database node ids), given on first use and kept
// for the life of the process.
package org.talleto.storage.fs;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NodeIds {

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<String, Long> IDS = new ConcurrentHashMap<>();
    private static final Map<Long, String> PATHS = new ConcurrentHashMap<>();

    private NodeIds() {
    }

    public static long of(RepoPath repoPath) {
        return IDS.computeIfAbsent(repoPath.getRepoKey() + "/" + repoPath.getPath(), key -> {
            long id = NEXT.getAndIncrement();
            PATHS.put(id, key);
            return id;
        });
    }

    /**
     * The path of the id, null when no item got it.
     */
    public static RepoPath pathOf(long id) {
        String key = PATHS.get(id);
        return key == null ? null : RepoPathFactory.create(key);
    }
}
