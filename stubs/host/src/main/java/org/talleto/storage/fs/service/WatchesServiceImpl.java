// Stand-in for the server core: the watches of items, kept in memory by path (one watch a user and path).
package org.talleto.storage.fs.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;
import org.talleto.fs.WatcherInfo;
import org.talleto.fs.WatchersInfo;
import org.talleto.model.WatcherRepoPathInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@Service
public class WatchesServiceImpl implements WatchesService {

    private final Map<RepoPath, List<WatcherInfo>> watches = new ConcurrentHashMap<>();

    @Override
    public void addWatch(RepoPath repoPath, WatcherInfo watch) {
        List<WatcherInfo> list = watches.computeIfAbsent(repoPath, path -> new CopyOnWriteArrayList<>());
        list.removeIf(existing -> existing.getUsername().equals(watch.getUsername()));
        list.add(watch);
    }

    @Override
    public WatchersInfo getWatches(RepoPath repoPath) {
        return new WatchersInfo(watches.getOrDefault(repoPath, List.of()));
    }

    @Override
    public boolean isUserWatchingRepoPath(RepoPath repoPath, String username) {
        return getWatches(RepoPathFactory.create(repoPath.getRepoKey(), "")).isUserWatching(username);
    }

    @Override
    public void deleteUserWatches(RepoPath repoPath, String username) {
        List<WatcherInfo> list = watches.get(repoPath);
        if (list != null) {
            list.removeIf(watch -> watch.getUsername().equals(username));
        }
    }

    @Override
    public void deleteAllUserWatches(String username) {
        watches.values().forEach(list -> list.removeIf(watch -> watch.getUsername().equals(username)));
    }

    @Override
    public List<WatcherRepoPathInfo> loadWatches() {
        List<WatcherRepoPathInfo> all = new ArrayList<>();
        watches.forEach((path, list) -> list.forEach(watch -> all.add(new WatcherRepoPathInfo(watch, path))));
        return all;
    }
}
