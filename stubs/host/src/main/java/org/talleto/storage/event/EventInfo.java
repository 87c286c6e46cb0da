// Stand-in for the server core: a node event of the event log (when, what kind, which path, file or folder).
package org.talleto.storage.event;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public class EventInfo {

    private final long timestamp;
    private final EventType type;
    private final String path;
    private final boolean folder;

    public EventInfo(long timestamp, EventType type, String path, boolean folder) {
        this.timestamp = timestamp;
        this.type = type;
        this.path = path;
        this.folder = folder;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EventType getType() {
        return type;
    }

    /**
     * The repository key and path, as "repo/path".
     */
    public String getPath() {
        return path;
    }

    public RepoPath getRepoPath() {
        return RepoPathFactory.create(path);
    }

    public boolean isFolder() {
        return folder;
    }
}
