// Stand-in for the server core: the watches add-on as the core and the UI call it.
package org.talleto.addon.watch;

import java.util.Map;

import org.jalrenor.security.util.Pair;
import org.talleto.addon.Addon;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;

public interface ArtifactWatchAddon extends Addon {

    Map<RepoPath, WatchersInfo> getAllWatchers(RepoPath repoPath);

    void removeWatcher(RepoPath repoPath, String watchUser);

    void addWatcher(RepoPath repoPath, String watcherUsername);

    boolean isUserWatchingRepo(RepoPath repoPath, String userName);

    Pair<RepoPath, WatchersInfo> getNearestWatchDefinition(RepoPath repoPath, String userName);

    WatchersInfo getWatchers(RepoPath repoPath);
}
