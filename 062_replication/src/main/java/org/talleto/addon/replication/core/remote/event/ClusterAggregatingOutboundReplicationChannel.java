/*
 * Buffers replication events for one repository on this node and forwards them to the cluster
 * member that holds the stream channel, which is the request origin given at construction.
 * handleReplicationEvents appends each batch to a concurrent deque. Each call to write drains the
 * deque into a single work item and hands it to the HA addon for propagation. If propagation
 * fails, the events go back to the head of the deque so a later write retries them in their
 * original order.
 */
package org.talleto.addon.replication.core.remote.event;

import com.google.common.collect.Lists;

import java.io.OutputStream;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.talleto.addon.HaAddon;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.OutboundReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Collects replication events within the cluster and propagates them to the node holding the stream channel
 */
public class ClusterAggregatingOutboundReplicationChannel implements OutboundReplicationChannel {

    private static final Logger log = LoggerFactory.getLogger(ClusterAggregatingOutboundReplicationChannel.class);

    private final String repoKey;

    private final HaAddon haAddon;

    private final String owner;

    private final String streamChannelNode;

    private final String uuid;

    private final String pathPrefix;

    /**
     * The producer side, handleReplicationEvents, and the draining write both use this deque. Its
     * concurrent implementation lets appends and drains interleave, and its head is where a failed
     * batch is put back.
     */
    private final Deque<ReplicationEventQueueItem> eventsList = new ConcurrentLinkedDeque<>();

    ClusterAggregatingOutboundReplicationChannel(String repoKey, HaAddon haAddon, String owner, String uuid,
            String requestOrigin, String pathPrefix) {
        this.repoKey = repoKey;
        this.haAddon = haAddon;
        this.owner = owner;
        // Events are propagated back to the node that requested this channel, so the request
        // origin is stored as the stream channel node.
        this.streamChannelNode = requestOrigin;
        this.uuid = uuid;
        this.pathPrefix = pathPrefix;
        log.debug("cluster outbound channel opened in {} for {}", haAddon.getCurrentMemberServerId(), owner);
    }

    @Override
    public void handleReplicationEvents(ReplicationEventQueueWorkItem events) {
        log.trace("Adding {} events for propagation for {}", events.getEvents().size(), events.getRepoKey());
        this.eventsList.addAll(events.getEvents());
    }

    @Override
    public void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {

    }

    @Override
    public void write(OutputStream outputStream) {
        // When nothing is buffered, no remote call is made and the security context is not
        // touched.
        if (eventsList.isEmpty()) {
            return;
        }
        log.trace("propagating events for {}", repoKey);
        // Propagation runs as the system user, so the caller's authentication is saved here and
        // restored in the finally block whether or not propagation succeeds.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        ContextHelper.get().beanForType(SecurityService.class).authenticateAsSystem();
        try {
            // Items are taken and removed one at a time rather than copied and then cleared. An
            // event appended during the drain therefore either joins this batch or stays in the
            // deque, and is never lost between the copy and the clear.
            Iterator<ReplicationEventQueueItem> eventsIterator = this.eventsList.iterator();
            List<ReplicationEventQueueItem> collectedEvents = Lists.newArrayList();
            while (eventsIterator.hasNext()) {
                collectedEvents.add(eventsIterator.next());
                eventsIterator.remove();
            }
            try {
                haAddon.propagateReplicationEvents(streamChannelNode,
                    new ReplicationEventQueueWorkItem(repoKey, collectedEvents));
            } catch (RuntimeException e) {
                // Calling addFirst in reverse order rebuilds the original order ahead of anything
                // added meanwhile. For collected [e1,e2,e3], e3 is inserted first, then e2, then
                // e1, leaving e1,e2,e3 at the head.
                for (ReplicationEventQueueItem event : Lists.reverse(collectedEvents)) {
                    this.eventsList.addFirst(event);
                }
                log.warn("Could not propagate replication events of {} to {}, retrying on the next write: {}",
                        repoKey, streamChannelNode, e.getMessage());
            }
        } finally {
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    @Override
    public String getRepoKey() {
        return this.repoKey;
    }

    public String getPathPrefix() {
        return this.pathPrefix;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    public String getNextEventAsJson() {
        return null;
    }

    public void putEvent(ReplicationEventQueueWorkItem eventQueueItem) {

    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.outboundCluster;
    }

}
