/*
 * Spring component that exposes the watch operations as an addon. Each call is passed unchanged to
 * the injected WatchService, and the result is returned as is, so null checks, permission
 * filtering and recursion up the path happen there. isDefault reports false. The injected
 * authorization service and the logger are not used by any of these methods.
 */
package org.talleto.addon.watch;

import java.util.Map;

import org.talleto.addon.watch.api.WatchService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.jalrenor.security.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArtifactWatchAddonImpl implements ArtifactWatchAddon {

    private static final Logger log = LoggerFactory.getLogger(ArtifactWatchAddonImpl.class);

    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private WatchService watchService;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public Map<RepoPath, WatchersInfo> getAllWatchers(RepoPath repoPath) {
        // Returns whatever map the watch service builds for this path. No copy or filtering is
        // added here.
        return watchService.getAllWatchers(repoPath);
    }

    @Override
    public void removeWatcher(RepoPath repoPath, String watchUser) {
        watchService.removeWatcher(repoPath, watchUser);
    }

    @Override
    public void addWatcher(RepoPath repoPath, String watcherUsername) {
        watchService.addWatcher(repoPath, watcherUsername);
    }

    @Override
    public boolean isUserWatchingRepo(RepoPath repoPath, String userName) {
        return watchService.isUserWatchingRepo(repoPath, userName);
    }

    @Override
    public Pair<RepoPath, WatchersInfo> getNearestWatchDefinition(RepoPath repoPath,
            String userName) {
        // Passes through the service's answer unchanged, including a null result when nothing
        // matches.
        return watchService.getNearestWatchDefinition(repoPath, userName);
    }

    @Override
    public WatchersInfo getWatchers(RepoPath repoPath) {
        return watchService.getWatchers(repoPath);
    }
}
