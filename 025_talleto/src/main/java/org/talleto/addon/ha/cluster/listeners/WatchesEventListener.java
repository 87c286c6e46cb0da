/*
 * Applies watch changes published by another cluster member to this node's InternalWatchesService,
 * dispatching on the nested WatchesHaMessage type. An add is validated first, then its username
 * and time are turned into a WatcherInfo and stored under the node id. The three delete kinds
 * remove all watches on a path, one user's watches on a path, or one user's watches everywhere.
 * Paths are rebuilt with InternalRepoPathFactory using the message's folder flag. Unknown types
 * are only logged as warnings.
 */
package org.talleto.addon.ha.cluster.listeners;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.ha.message.HaMessage;
import org.talleto.addon.ha.message.WatchesHaMessage;
import org.talleto.api.context.ContextHelper;
import org.talleto.fs.WatcherInfo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.service.InternalWatchesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WatchesEventListener {

    private WatchesEventListener() {
    }

    private static final Logger log = LoggerFactory.getLogger(WatchesEventListener.class);

    public static void handleMessage(HaMessage message) {
        InternalWatchesService watchersService = ContextHelper.get().beanForType(
                InternalWatchesService.class);
        if (message instanceof WatchesHaMessage.AddWatch) {
            WatchesHaMessage.AddWatch add = (WatchesHaMessage.AddWatch) message;
            // The add is rejected, and nothing is stored, when the node id or watch time is below
            // 1 (for example 0) or when the username is null, empty or whitespace only.
            if (add.getNodeId() < 1 || StringUtils.isBlank(add.getUsername()) || add.getWatchingSinceTime() < 1) {
                log.error("Invalid watch propagation event data.");
                log.error("Invalid watch propagation event data. {}", add);
                return;
            }
            WatcherInfo watcherInfo = watchersService.watchToWatchInfo(add.getUsername(), add.getWatchingSinceTime());
            watchersService.internalAddWatch(add.getNodeId(), watcherInfo);
        } else if (message instanceof WatchesHaMessage.DeleteAllWatches) {
            WatchesHaMessage.DeleteAllWatches deleteAllWatches = (WatchesHaMessage.DeleteAllWatches) message;
            // The folder flag from the message decides which kind of RepoPath the factory builds.
            RepoPath repoPath = InternalRepoPathFactory.create(deleteAllWatches.getRepoKey(), deleteAllWatches.getPath(), deleteAllWatches.isFolder());
            watchersService.internalDeleteAllWatchesForRepoPath(repoPath);
        } else if (message instanceof WatchesHaMessage.DeleteUserWatches) {
            WatchesHaMessage.DeleteUserWatches deleteUserWatches = (WatchesHaMessage.DeleteUserWatches) message;
            RepoPath repoPath = InternalRepoPathFactory.create(deleteUserWatches.getRepoKey(), deleteUserWatches.getPath(), deleteUserWatches.isFolder());
            watchersService.internalDeleteUserWatchesFromCache(repoPath, deleteUserWatches.getUsername());
        } else if (message instanceof WatchesHaMessage.DeleteAllUserWatches) {
            WatchesHaMessage.DeleteAllUserWatches deleteAllUserWatches = (WatchesHaMessage.DeleteAllUserWatches) message;
            watchersService.internalDeleteAllUserWatchesFromCache(deleteAllUserWatches.getUsername());
        } else {
            log.warn("Unknown Watch message received [{}]", message);
        }
    }

}
