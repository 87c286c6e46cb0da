package org.talleto.addon.watch.api;

import com.google.common.collect.TreeMultimap;

import java.util.Map;

import org.talleto.addon.event.api.WatchEvent;
import org.talleto.api.repo.Async;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.Lock;
import org.jalrenor.security.util.Pair;

public interface WatchService {

    /**
     * The pair returns the path that holds the definition together with its watchers, so callers
     * can tell which node supplied it.
     */
    Pair<RepoPath, WatchersInfo> getNearestWatchDefinition(RepoPath repoPath, String username);

    /**
     * Returns watchers keyed by path. getWatchers, by contrast, looks only at the exact node.
     */
    Map<RepoPath, WatchersInfo> getAllWatchers(RepoPath repoPath);

    /**
     * Adds a {@link WatcherInfo} to the node of the given {@link RepoPath}
     *
     * @param repoPath Path of the node
     * @param username User name whose watch permissions should be attached to the node
     */
    @Lock
    void addWatcher(RepoPath repoPath, String username);

    /**
     * Removes a {@link WatcherInfo} from the node of the given {@link RepoPath}
     *
     * @param repoPath Path of the node
     * @param username User name whose watch should be removed from the node
     */
    @Lock
    void removeWatcher(RepoPath repoPath, String username);

    /**
     * Sends emails to all the correct subscribers to the paths of the given event
     *
     * @param events Events that were created in the transaction that should be examined
     */
    @Async
    void sendEvents(TreeMultimap<String, WatchEvent> events) throws Exception;

    /**
     * Determines if the user is watching the repository at the given path (including its definition in a parent node).
     *
     * @param repoPath Path on which to check for watch
     * @param username User name that we are interested in
     * @return True if the path belongs to a repository that is Watched by the given user
     */
    boolean isUserWatchingRepo(RepoPath repoPath, String username);


    /**
     * Gets the {@link WatchersInfo} given to exactly the given node (not parent chain)
     *
     * @param repoPath Path on which to check for watch
     * @return Watchers defined for the given path
     */
    WatchersInfo getWatchers(RepoPath repoPath);
}
