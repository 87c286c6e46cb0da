// Stand-in for the server core: a repository's last replication status, with its targets' statuses.
package org.talleto.api.rest.replication;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ReplicationStatus {

    private String status;
    private String lastCompleted;
    private Map<String, ReplicationStatus> targets;
    private List<ReplicationTarget> repositories;
    @JsonIgnore
    private ReplicationStatusType type;

    public ReplicationStatus() {
    }

    public ReplicationStatus(ReplicationStatusType type, String lastCompleted) {
        this.type = type;
        this.status = type.getId();
        this.lastCompleted = lastCompleted;
    }

    public ReplicationStatus(ReplicationStatusType type, String lastCompleted, Map<String, ReplicationStatus> targets,
            List<ReplicationTarget> repositories) {
        this(type, lastCompleted);
        this.targets = targets;
        this.repositories = repositories;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        this.type = ReplicationStatusType.findTypeById(status);
    }

    public String getLastCompleted() {
        return lastCompleted;
    }

    public void setLastCompleted(String lastCompleted) {
        this.lastCompleted = lastCompleted;
    }

    public Map<String, ReplicationStatus> getTargets() {
        return targets;
    }

    public List<ReplicationTarget> getRepositories() {
        return repositories;
    }

    @JsonIgnore
    public ReplicationStatusType getType() {
        return type;
    }

    @JsonIgnore
    public String getDisplayName() {
        return type == null ? null : type.getDisplayName();
    }
}
