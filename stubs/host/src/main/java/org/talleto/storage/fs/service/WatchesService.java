// Stand-in for the server core: the watches kept on items (users told of changes to them and what lies below).
package org.talleto.storage.fs.service;

import java.util.List;

import org.talleto.fs.WatcherInfo;
import org.talleto.fs.WatchersInfo;
import org.talleto.model.WatcherRepoPathInfo;
import org.talleto.repo.RepoPath;

public interface WatchesService {

    void addWatch(RepoPath repoPath, WatcherInfo watch);

    /**
     * The watches given to exactly that path.
     */
    WatchersInfo getWatches(RepoPath repoPath);

    /**
     * Whether the user watches the repository of the path (its root).
     */
    boolean isUserWatchingRepoPath(RepoPath repoPath, String username);

    void deleteUserWatches(RepoPath repoPath, String username);

    void deleteAllUserWatches(String username);

    List<WatcherRepoPathInfo> loadWatches();
}
