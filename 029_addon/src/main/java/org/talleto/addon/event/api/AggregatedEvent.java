/*
 * Bundles one watch event with the watchers it affects, keyed by the repository path on which each
 * watch is set, plus a time supplied by the caller. getEventMapToSend turns that path view into a
 * per-user view. Each non-null watcher with a non-blank username becomes a key that maps to the
 * single event.
 */
package org.talleto.addon.event.api;

import com.google.common.collect.TreeMultimap;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.fs.WatcherInfo;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;

public class AggregatedEvent {

    private Map<RepoPath, WatchersInfo> watchers;
    private WatchEvent watchEvent;
    private long addedTime;

    public AggregatedEvent(Map<RepoPath, WatchersInfo> watchers,
            WatchEvent watchEvent, long addedTime) {
        this.watchers = watchers;
        this.watchEvent = watchEvent;
        this.addedTime = addedTime;
    }

    public Map<RepoPath, WatchersInfo> getWatchers() {
        return watchers;
    }

    public WatchEvent getWatchEvent() {
        return watchEvent;
    }

    public long getAddedTime() {
        return addedTime;
    }

    /**
     * TreeMultimap keeps each key/value pair once, so a user who watches both a folder and its
     * parent still gets this event only once. Keys come out in natural string order.
     */
    public TreeMultimap<String, WatchEvent> getEventMapToSend() {
        TreeMultimap<String, WatchEvent> map = TreeMultimap.create();
        for (WatchersInfo watcherEntry : watchers.values()) {
            for (WatcherInfo watcher : watcherEntry.getWatchers()) {
                if (watcher == null) {
                    continue;
                }
                String watcherName = watcher.getUsername();
                if (StringUtils.isNotBlank(watcherName)) {
                    map.put(watcherName, watchEvent);
                }

            }
        }
        return map;
    }
}
