/*
 * Keeps at most one inbound replication channel per repository key on this node. A channel is
 * either a stream channel feeding the inbound events queue or a cluster channel that records its
 * owner. Channels are created on request through establishReplicationChannel. Incoming events are
 * routed to the channel for their repository and dropped with a warning when no channel exists. On
 * each config reload, the manager destroys channels whose repository no longer has enabled
 * event-based remote replication, reloads the remaining stream channels, and, while any such
 * replication is configured, schedules InboundReplicationChannelJob both on a five-minute cron and
 * once immediately.
 */
package org.talleto.addon.replication.core.remote.event;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.HaAddon;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationChannelManager;
import org.talleto.addon.replication.event.ReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.InternalContextHelper;
import org.talleto.version.ArtifactoryVersion;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deals with all inbound replication channel operations
 */
public class InboundRemoteReplicationManager implements ReplicationChannelManager {

    private static final Logger log = LoggerFactory.getLogger(InboundRemoteReplicationManager.class);

    private final String serviceId;
    /**
     * Keyed by repository key. Every insertion goes through addOrReplaceChannel and every removal
     * destroys the removed channel, so a channel is closed as soon as it leaves the map.
     */
    private Map<String, ReplicationChannel> inboundChannels;
    private HaAddon haAddon;
    private InboundReplicationEventsQueue inboundReplicationEventsQueue;
    private TaskService taskService;
    private ObjectMapper objectMapper;
    /**
     * Together with createReplicationChannelTask, records whether the recurring cron task is
     * running. Reloads use it to start that task only once and to stop it when no replication
     * remains.
     */
    private boolean replicationChannelJobStarted;
    private TaskBase createReplicationChannelTask;

    public InboundRemoteReplicationManager(HaAddon haAddon, InboundReplicationEventsQueue inboundReplicationEventsQueue,
            TaskService taskService, ObjectMapper objectMapper,
            String serviceId) {
        this.haAddon = haAddon;
        this.inboundReplicationEventsQueue = inboundReplicationEventsQueue;
        this.taskService = taskService;
        this.objectMapper = objectMapper;
        this.serviceId = serviceId;

        this.inboundChannels = Maps.newHashMap();
        this.replicationChannelJobStarted = false;
    }

    @Override
    public boolean hasRemoteReplicationForRepo(String repoKey) {
        // A repository counts as remotely replicated here only while a channel of either type is
        // registered for its key.
        return inboundChannels.get(repoKey) != null;
    }

    @Override
    public Set<String> getRemoteRepoSubscribers(String repoKey) {
        ReplicationChannel replicationChannel = inboundChannels.get(repoKey);
        if (replicationChannel == null) {
            return Sets.newHashSet();
        }
        // At most one subscriber is returned, because only one channel is kept per repository.
        return Sets.newHashSet(replicationChannel.getOwner());
    }

    @Override
    public void handlePropagatedRemoteReplicationEvents(ReplicationEventQueueWorkItem events) {

    }

    @Override
    public void handleReplicationEvents(ReplicationEventQueueWorkItem events) {
        String repoKey = events.getRepoKey();
        ReplicationChannel inboundChannel = getReplicationChannel(repoKey);
        // getReplicationChannel has already logged the missing channel, so the events are simply
        // dropped.
        if (inboundChannel == null) {
            return;
        }
        inboundChannel.handleReplicationEvents(events);
    }

    @Override
    public void handleReplicationEvent(String localRepoKey, ReplicationEventQueueItem eventQueueItem) {
        ReplicationChannel inboundChannel = getReplicationChannel(localRepoKey);
        if (inboundChannel == null) {
            return;
        }
        inboundChannel.handleReplicationEvent(eventQueueItem);
    }

    @Override
    public void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        // Only remote replications that are both enabled and event-based need an inbound channel.
        Set<String> requiredReplications = getAllDescriptorEventBasedReplications(newDescriptor);
        Map<Boolean, List<String>> existingChannelsByRemovalStatus = getExistingChannelsByRemovalStatus(
            requiredReplications);
        // Dropped channels are destroyed before the remaining ones are reloaded. New channels are
        // not built here but by the job scheduled in the last step.
        closeRemovedChannels(existingChannelsByRemovalStatus.get(true));
        reloadExistingChannels(newDescriptor, oldDescriptor, existingChannelsByRemovalStatus.get(false));
        createNewReplicationChannels(requiredReplications);
    }

    @Override
    public void destroy() {
        inboundChannels.values().forEach(ReplicationChannel::destroy);
    }

    @Override
    public List<String> getNodeChannels(ChannelType channelType) {
        return inboundChannels.entrySet().stream().filter(
            channel -> channel.getValue().getChannelType().equals(channelType))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Override
    public ReplicationChannel establishReplicationChannel(
            ReplicationOwnerModel replicationOwnerModel,
            String targetNode, String requestOrigin, ArtifactoryVersion artifactoryVersion) {
        String repoKey = replicationOwnerModel.getRepoKey();

        // The owner model decides the channel type. Any other type is rejected because this
        // manager serves only inbound channels.
        switch (replicationOwnerModel.retrieveChannelType()) {
            case inboundCluster:
                return createClusterReplicationChannel(replicationOwnerModel, repoKey);
            case inboundStream:
                return createStreamReplicationChannel(repoKey);
            default:
                throw new UnsupportedOperationException(
                    "InboundRemoteReplicationManager supports only inboundCluster or inboundStream channels");
        }
    }

    private ReplicationChannel createStreamReplicationChannel(String repoKey) {
        RemoteReplicationDescriptor descriptor = InternalContextHelper.get().getCentralConfig()
                .getDescriptor().getRemoteReplication(repoKey);
        // The path prefix comes from the current central config's remote replication entry for
        // this repository, not from the owner model.
        InboundReplicationChannel replicationChannel = new InboundReplicationChannel(
                repoKey, inboundReplicationEventsQueue, haAddon, objectMapper, serviceId, descriptor.getPathPrefix());
        addOrReplaceChannel(repoKey, replicationChannel);
        return replicationChannel;
    }

    private ReplicationChannel createClusterReplicationChannel(
            ReplicationOwnerModel replicationOwnerModel, String repoKey) {
        ClusterAggregatingInboundReplicationChannel replicationChannel =
                new ClusterAggregatingInboundReplicationChannel(replicationOwnerModel.getOwner());
        addOrReplaceChannel(repoKey, replicationChannel);
        return replicationChannel;
    }

    @Override
    public void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel) {
        ReplicationChannel removedChannel = inboundChannels.remove(replicationOwnerModel.getRepoKey());
        if (removedChannel != null) {
            removedChannel.destroy();
        }
    }

    private Set<String> getAllDescriptorEventBasedReplications(CentralConfigDescriptor newDescriptor) {
        return newDescriptor.getRemoteReplications().stream().filter(ReplicationBaseDescriptor::isEnabled)
                .filter(ReplicationBaseDescriptor::isEnableEventReplication).map(ReplicationBaseDescriptor::getRepoKey)
                .collect(Collectors.toSet());
    }

    private Map<Boolean, List<String>> getExistingChannelsByRemovalStatus(Set<String> requiredReplications) {
        // groupingBy creates a key only for values that actually occur, so the map may lack true
        // or false, and callers then get null. For example, if every existing channel is still
        // required, get(true) returns null.
        return inboundChannels.keySet().stream().collect(
                Collectors.groupingBy(activeChannel -> !requiredReplications.contains(activeChannel)));
    }

    private void closeRemovedChannels(List<String> toRemove) {
        // A null list means no existing channel was dropped from the config.
        if (toRemove != null) {
            // Each channel is removed from the map before it is destroyed. The null filter skips
            // keys that are no longer present.
            toRemove.stream().map(repoKey -> inboundChannels.remove(repoKey)).filter(Objects::nonNull)
                    .forEach(ReplicationChannel::destroy);
        }
    }

    private void reloadExistingChannels(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor,
            List<String> toReload) {
        if (toReload != null) {
            // Only stream channels are reloaded, since the cluster channel's reload does nothing.
            toReload.stream().map(inboundChannels::get).filter(Objects::nonNull)
                    .filter(channel -> channel instanceof InboundReplicationChannel)
                    .forEach(channel -> channel.reload(newDescriptor, oldDescriptor));
        }
    }


    private void createNewReplicationChannels(Set<String> requiredReplications) {
        // With no event-based replication configured, the recurring task is stopped and both
        // tracking fields are reset, so a later reload with replications can start it again.
        if (requiredReplications.isEmpty()) {
            if (replicationChannelJobStarted && createReplicationChannelTask != null) {
                taskService.stopTask(createReplicationChannelTask.getToken(), false);
                createReplicationChannelTask = null;
                replicationChannelJobStarted = false;
            }
            return;
        }
        // This guard keeps a single recurring cron task across repeated reloads.
        if (!replicationChannelJobStarted) {
            //Runs every 5 minutes
            createReplicationChannelTask = TaskUtils
                    .createCronTask(InboundReplicationChannelJob.class, "0 0/5 * * * ?");
            taskService.startTask(createReplicationChannelTask, false);
            replicationChannelJobStarted = true;
        }
        //Also run once right away, without waiting for the cron schedule
        TaskBase manualTask = TaskUtils.createManualTask(InboundReplicationChannelJob.class, 0L);
        // A manual run is started on every reload that has required replications, even when the
        // cron task already exists.
        taskService.startTask(manualTask, false);
    }

    private void addOrReplaceChannel(String repoKey, ReplicationChannel replicationChannel) {
        // put returns the displaced channel, which is destroyed so a repository never has two live
        // channels.
        ReplicationChannel prevChannel = this.inboundChannels.put(repoKey, replicationChannel);
        if (prevChannel != null) {
            prevChannel.destroy();
        }
    }

    /**
     * Shared lookup for both event entry points. A missing channel is logged as a warning and
     * reported as null.
     */
    private ReplicationChannel getReplicationChannel(String repoKey) {
        ReplicationChannel inboundChannel = inboundChannels.get(repoKey);
        if (inboundChannel == null) {
            log.warn("Received events for repo {}, but no replication channel exists for the repo to handle the event.",
                    repoKey);
            return null;
        }
        return inboundChannel;
    }

}
