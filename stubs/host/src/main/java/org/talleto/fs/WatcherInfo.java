// Stand-in for the server core: a user watching an item, and since when.
package org.talleto.fs;

public class WatcherInfo {

    private final String username;
    private final long watchingSinceTime;

    public WatcherInfo(String username, long watchingSinceTime) {
        this.username = username;
        this.watchingSinceTime = watchingSinceTime;
    }

    public String getUsername() {
        return username;
    }

    public long getWatchingSinceTime() {
        return watchingSinceTime;
    }
}
