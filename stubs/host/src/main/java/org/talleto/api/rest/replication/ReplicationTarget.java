// Stand-in for the server core: the last replication status of one target.
package org.talleto.api.rest.replication;

public class ReplicationTarget {

    private final String url;
    private final ReplicationStatus status;

    public ReplicationTarget(String url, ReplicationStatus status) {
        this.url = url;
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status.getStatus();
    }

    public void setStatus(String status) {
        this.status.setStatus(status);
    }

    public String getLastCompleted() {
        return status.getLastCompleted();
    }

    public void setLastCompleted(String lastCompleted) {
        status.setLastCompleted(lastCompleted);
    }

    public boolean replicationStatusByFullRepoPathExists(String fullRepoPath) {
        return url.equals(fullRepoPath);
    }
}
