// Stand-in for the server core: the replication events of one repository, as a work item and as a line of the event
// stream (JSON).
package org.talleto.addon.replication.event;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.talleto.api.repo.WorkItem;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicationEventQueueWorkItem extends WorkItem {

    private String repoKey;
    @JsonDeserialize(contentAs = RemoteReplicationEventQueueItem.class)
    private List<ReplicationEventQueueItem> events = new ArrayList<>();

    public ReplicationEventQueueWorkItem() {
    }

    public ReplicationEventQueueWorkItem(String repoKey, List<ReplicationEventQueueItem> events) {
        this.repoKey = repoKey;
        this.events = events;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public List<ReplicationEventQueueItem> getEvents() {
        return events;
    }

    @JsonDeserialize(contentAs = RemoteReplicationEventQueueItem.class)
    public void setEvents(List<ReplicationEventQueueItem> events) {
        this.events = events;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return events == null || events.isEmpty();
    }

    @Nonnull
    @Override
    @JsonIgnore
    public String getUniqueKey() {
        return String.valueOf(repoKey);
    }

    @Override
    @JsonIgnore
    public List<WorkItem> getIdenticalWorkItems() {
        return super.getIdenticalWorkItems();
    }
}
