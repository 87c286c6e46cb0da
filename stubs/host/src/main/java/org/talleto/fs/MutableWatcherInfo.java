// Stand-in for the server core: a new watch of a user, before it is stored on an item.
package org.talleto.fs;

public class MutableWatcherInfo extends WatcherInfo {

    public MutableWatcherInfo(String username, long watchingSinceTime) {
        super(username, watchingSinceTime);
    }
}
