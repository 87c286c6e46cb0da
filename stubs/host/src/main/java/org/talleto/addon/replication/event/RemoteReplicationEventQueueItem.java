// Stand-in for the server core: a replication event as the event stream carries it.
package org.talleto.addon.replication.event;

public class RemoteReplicationEventQueueItem implements ReplicationEventQueueItem {

    private ReplicationEventType eventType;
    private String path;
    private Boolean isFile;

    public RemoteReplicationEventQueueItem() {
    }

    public RemoteReplicationEventQueueItem(ReplicationEventQueueItem event) {
        this(event.getEventType(), event.getPath(), event.getIsFile());
    }

    public RemoteReplicationEventQueueItem(ReplicationEventType eventType, String path, Boolean isFile) {
        this.eventType = eventType;
        this.path = path;
        this.isFile = isFile;
    }

    @Override
    public ReplicationEventType getEventType() {
        return eventType;
    }

    public void setEventType(ReplicationEventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public Boolean getIsFile() {
        return isFile;
    }

    public void setIsFile(Boolean isFile) {
        this.isFile = isFile;
    }

    @Override
    public ReplicationEventQueueItem withIsFile(Boolean isFile) {
        return new RemoteReplicationEventQueueItem(eventType, path, isFile);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteReplicationEventQueueItem)) {
            return false;
        }
        RemoteReplicationEventQueueItem that = (RemoteReplicationEventQueueItem) o;
        return eventType == that.eventType && java.util.Objects.equals(path, that.path)
                && java.util.Objects.equals(isFile, that.isFile);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(eventType, path, isFile);
    }
}
