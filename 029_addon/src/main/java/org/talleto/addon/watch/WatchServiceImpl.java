/*
 * Stores and queries watches on repository paths. Every read goes through getWatchers, which
 * returns an empty set when the current caller cannot read the path. The two recursive helpers
 * walk from a path up through each parent. getAllWatchers collects every level that has watches,
 * while getNearestWatchDefinition stops at the first level the given user watches. Permission
 * cleanup and event sending each create a new WatcherPermissionValidator or WatchEventSender per
 * call.
 */
package org.talleto.addon.watch;

import com.google.common.collect.Maps;
import com.google.common.collect.TreeMultimap;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.event.WatchEventSender;
import org.talleto.addon.event.api.WatchEvent;
import org.talleto.addon.watch.api.InternalWatchService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.MutableWatcherInfo;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.AccessLogger;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.service.WatchesService;
import org.jalrenor.security.util.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WatchServiceImpl implements InternalWatchService {

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private WatchesService watchesService;

    @Autowired
    private AuthorizationService authService;

    @Override
    public Pair<RepoPath, WatchersInfo> getNearestWatchDefinition(RepoPath repoPath,
            String username) {
        return obtainFirstWatcherRecursively(repoPath, username);
    }

    @Override
    public boolean isUserWatchingRepo(RepoPath repoPath, String userName) {
        return watchesService.isUserWatchingRepoPath(repoPath, userName);
    }

    @Override
    public Map<RepoPath, WatchersInfo> getAllWatchers(RepoPath repoPath) {
        Map<RepoPath, WatchersInfo> collectedWatchers = Maps.newHashMap();
        obtainWatchersRecursively(collectedWatchers, repoPath);
        return collectedWatchers;
    }

    @Override
    public void addWatcher(RepoPath repoPath, String watcherUsername) {
        // A null path or blank username makes this a silent no-op.
        if (repoPath != null && StringUtils.isNotBlank(watcherUsername)) {
            // The new watch is stamped with the current time in milliseconds.
            MutableWatcherInfo watch = InfoFactoryHolder.get()
                    .createWatcher(watcherUsername, System.currentTimeMillis());
            // The watch is added to the mutable item obtained from the repository service, not
            // through watchesService.
            MutableVfsItem mutableItem = repoService.getMutableItem(repoPath);
            mutableItem.addWatch(watch);
        }
    }

    @Override
    public void removeWatcher(RepoPath repoPath, String watcherUsername) {
        // Follows the same no-op rule as addWatcher for a null path or blank username.
        if (repoPath != null && StringUtils.isNotBlank(watcherUsername)) {
            watchesService.deleteUserWatches(repoPath, watcherUsername);
        }
    }

    @Override
    public void removeAllUserWatches(String username) {
        watchesService.deleteAllUserWatches(username);
    }

    @Override
    public void validateWatcherPermissions() {
        // A fresh validator per call means its user cache lasts for one run only, so user changes
        // made between runs are picked up.
        WatcherPermissionValidator watcherPermissionValidator = new WatcherPermissionValidator();
        watcherPermissionValidator.validateWatcherPermissions();
    }

    @Override
    public void sendEvents(TreeMultimap<String, WatchEvent> eventsMap) throws Exception {
        WatchEventSender watchEventSender = new WatchEventSender(eventsMap);
        watchEventSender.sendEvents();
    }

    private Pair<RepoPath, WatchersInfo> obtainFirstWatcherRecursively(RepoPath repoPath,
            String username) {
        WatchersInfo watchers = getWatchers(repoPath);
        // Only the given user's own watch stops the climb; watches by other users at this level
        // are passed over. Example: if the user watches the repo root but not folder a, a call on
        // a/b.jar climbs to the root and returns (root, its watchers).
        if (!watchers.isEmpty() && watchers.isUserWatching(username)) {
            return new Pair<>(repoPath, watchers);
        }
        RepoPath parentPath = repoPath.getParent();
        if (parentPath != null) {
            return obtainFirstWatcherRecursively(parentPath, username);
        }
        //this means there's no watcher
        return null;
    }

    private void obtainWatchersRecursively(Map<RepoPath, WatchersInfo> collectedWatchers,
            RepoPath repoPath) {
        // Empty levels are skipped, so the map holds only paths that carry watches. Example: with
        // watches on the repo root and on folder a, the file a/b.jar yields two entries. The
        // recursion is as deep as the path.
        WatchersInfo watchers = getWatchers(repoPath);
        if (!watchers.isEmpty()) {
            collectedWatchers.put(repoPath, watchers);
        }
        RepoPath parentPath = repoPath.getParent();
        if (parentPath != null) {
            obtainWatchersRecursively(collectedWatchers, parentPath);
        }
    }

    @Override
    public WatchersInfo getWatchers(RepoPath repoPath) {
        // canRead checks the current caller, not the watchers. An unreadable path is logged as a
        // denied download and treated as having no watches, but the recursive walks still go on to
        // its parents.
        if (!authService.canRead(repoPath)) {
            AccessLogger.downloadDenied(repoPath);
            return InfoFactoryHolder.get().createWatchers();
        }
        return watchesService.getWatches(repoPath);
    }
}
