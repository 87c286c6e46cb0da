// Stand-in for the server core: the watches of items (users told of changes), as the cluster messages change them.
package org.talleto.storage.fs.service;

import org.talleto.fs.WatcherInfo;
import org.talleto.repo.RepoPath;

public interface InternalWatchesService {

    WatcherInfo watchToWatchInfo(String username, long watchingSinceTime);

    void internalAddWatch(long nodeId, WatcherInfo watcherInfo);

    void internalDeleteAllWatchesForRepoPath(RepoPath repoPath);

    void internalDeleteUserWatchesFromCache(RepoPath repoPath, String username);

    void internalDeleteAllUserWatchesFromCache(String username);
}
