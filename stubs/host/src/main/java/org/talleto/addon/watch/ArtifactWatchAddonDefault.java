// Stand-in for the server core: its default (unlicensed) watches add-on, which keeps no watches.
package org.talleto.addon.watch;

import java.util.Map;

import org.jalrenor.security.util.Pair;
import org.springframework.stereotype.Component;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;

@Component
public class ArtifactWatchAddonDefault implements ArtifactWatchAddon {

    @Override
    public Map<RepoPath, WatchersInfo> getAllWatchers(RepoPath repoPath) {
        return Map.of();
    }

    @Override
    public void removeWatcher(RepoPath repoPath, String watchUser) {
    }

    @Override
    public void addWatcher(RepoPath repoPath, String watcherUsername) {
    }

    @Override
    public boolean isUserWatchingRepo(RepoPath repoPath, String userName) {
        return false;
    }

    @Override
    public Pair<RepoPath, WatchersInfo> getNearestWatchDefinition(RepoPath repoPath, String userName) {
        return null;
    }

    @Override
    public WatchersInfo getWatchers(RepoPath repoPath) {
        return InfoFactoryHolder.get().createWatchers();
    }
}
