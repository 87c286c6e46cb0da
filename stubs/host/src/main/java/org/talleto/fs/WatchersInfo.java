// Stand-in for the server core: the users watching one item.
package org.talleto.fs;

import java.util.ArrayList;
import java.util.List;

public class WatchersInfo {

    private final List<WatcherInfo> watchers;

    public WatchersInfo(List<WatcherInfo> watchers) {
        this.watchers = new ArrayList<>(watchers);
    }

    public List<WatcherInfo> getWatchers() {
        return watchers;
    }

    public boolean isEmpty() {
        return watchers.isEmpty();
    }

    public boolean isUserWatching(String username) {
        return watchers.stream().anyMatch(watcher -> watcher.getUsername().equals(username));
    }
}
