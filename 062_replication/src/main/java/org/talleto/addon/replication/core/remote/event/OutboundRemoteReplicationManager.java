/*
 * Keeps this node's outbound replication channels, grouped by repo key and then by owner, and fans
 * replication work items out to them. establishReplicationChannel builds a streaming or cluster
 * channel and registers it through addOrReplaceChannel, which also starts the background
 * keep-alive loop whenever no loop is flagged as running. On each pass, that loop sends every
 * stream channel an empty work item and every other channel an empty write, then sleeps for the
 * dispatch interval. Channels are destroyed when they are replaced, removed, dropped by a config
 * reload because their repo is gone, or on destroy. When the last repo entry is removed, the
 * running flag is cleared and the loop exits after its current sleep.
 */
package org.talleto.addon.replication.core.remote.event;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.talleto.addon.HaAddon;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.OutboundReplicationChannel;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationChannelManager;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.version.ArtifactoryVersion;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manages all outbound event driven replications. this could include either stream event-based pull replication
 * or outbound cluster replication
 */
public class OutboundRemoteReplicationManager implements ReplicationChannelManager {
    private static final Logger log = LoggerFactory.getLogger(OutboundRemoteReplicationManager.class);

    /**
     * Passed only to streaming channels; cluster channels do not receive it.
     */
    private final ObjectMapper objectMapper;
    /**
     * Passed to both channel types, and also used to propagate listener removal when no
     * non-cluster channel took a propagated event.
     */
    private final HaAddon haAddon;

    /**
     * Keyed by repo key, then by owner (the target node given when the channel is created), so
     * each owner has at most one channel per repo. The outer map is concurrent, but each inner map
     * is a concurrent map created when a repo gets its first channel.
     */
    private Map<String, Map<String, OutboundReplicationChannel>> outboundChannels = Maps.newConcurrentMap();
    /**
     * Time in milliseconds of the last logged "too many subscribers" error. It starts at 0 so the
     * first refusal is always logged, and it is shared by all repos.
     */
    private long lastBlockedPullReplicationMessageTime = 0L;

    // Keep manual track of keep alive running thread to control it both alive and down reliably
    private volatile boolean keepAliveThreadRunning = false;
    // The one keep-alive loop that may run; an older one still sleeping ends when it wakes
    private volatile ChannelKeepAliveThread keepAliveThread;
    // milliseconds
    private final long dispatchIntervals = ConstantValues.eventBasedPullDispatcherIntervals.getLong();

    public OutboundRemoteReplicationManager(ObjectMapper objectMapper, HaAddon haAddon) {
        this.objectMapper = objectMapper;
        this.haAddon = haAddon;
    }

    @Override
    public void handleReplicationEvents(ReplicationEventQueueWorkItem events) {
        // Only channels registered under the work item's repo key receive it, so a repo with no
        // entry is a no-op.
        Map<String, OutboundReplicationChannel> outboundChannelsForRepo = outboundChannels.get(events.getRepoKey());
        if (outboundChannelsForRepo != null) {
            outboundChannelsForRepo.values().forEach(channel -> channel.handleReplicationEvents(events));
        }
    }

    @Override
    public boolean hasRemoteReplicationForRepo(String repoKey) {
        Map<String, OutboundReplicationChannel> repoOutboundChannels = outboundChannels.get(repoKey);
        // An inner map can be present but empty, for example after addOrReplaceChannel created it
        // and then refused the channel, so size is checked as well as null.
        return repoOutboundChannels != null && (repoOutboundChannels.size() > 0);
    }

    @Override
    public Set<String> getRemoteRepoSubscribers(String repoKey) {
        if (repoKey != null) {
            // For repo libs with owners n1 and n2 this returns {n1, n2}, or an empty immutable set
            // if the repo has no map. With a null key, the same channels come back as "libs:n1"
            // and "libs:n2", collected across every repo.
            return outboundChannels.get(repoKey) == null ? ImmutableSet.of() :
                    outboundChannels.get(repoKey).values().stream()
                            .map(ReplicationChannel::getOwner)
                            .collect(Collectors.toSet());
        }
        //repoKey is null - list subscribers of all repos as "repoKey:owner"
        return outboundChannels.values().stream().flatMap(r -> r.values().stream())
                .map(r -> r.getRepoKey() + ":" + r.getOwner())
                .collect(Collectors.toSet());
    }


    @Override
    public void destroy() {
        // Each channel is destroyed before a fresh map is swapped in. Clearing the flag makes the
        // keep-alive loop exit when it next checks its condition.
        outboundChannels.values().forEach(entry -> entry.values().forEach(ReplicationChannel::destroy));
        outboundChannels = Maps.newConcurrentMap();
        keepAliveThreadRunning = false;
    }

    @Override
    public List<String> getNodeChannels(ChannelType channelType) {
        // Returns each repo key once if at least one of its channels has exactly the requested
        // type, however many channels match.
        return outboundChannels.entrySet().stream().filter(
                channels -> anyStreamChannel(channels, channelType)
        ).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Override
    public void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        // The oldDescriptor is not consulted. Removal through the key-set iterator removes the
        // entry from the concurrent map itself, and the repo's channels are destroyed just before
        // that.
        Iterator<String> outboundChannelsIterator = outboundChannels.keySet().iterator();
        while (outboundChannelsIterator.hasNext()) {
            String outboundRepoKey = outboundChannelsIterator.next();
            if (repoNotInDescriptor(newDescriptor, outboundRepoKey)) {
                outboundChannels.get(outboundRepoKey).values().forEach(OutboundReplicationChannel::destroy);
                outboundChannelsIterator.remove();
            }
        }
    }

    /**
     * True only when the key is in none of the local, remote or virtual repository maps, so a repo
     * that moved between those kinds keeps its channels.
     */
    private boolean repoNotInDescriptor(CentralConfigDescriptor newDescriptor, String repoKey) {
        return !(newDescriptor.getLocalRepositoriesMap().containsKey(repoKey) ||
                newDescriptor.getRemoteRepositoriesMap().containsKey(repoKey) ||
                newDescriptor.getVirtualRepositoriesMap().containsKey(repoKey));
    }


    @Override
    public void handlePropagatedRemoteReplicationEvents(ReplicationEventQueueWorkItem events) {
        Map<String, OutboundReplicationChannel> replicationMaps = outboundChannels.get(events.getRepoKey());
        // Becomes true only once at least one non-cluster channel has received the work item.
        boolean handled = false;
        if (replicationMaps != null) {
            for (OutboundReplicationChannel channel : replicationMaps.values()) {
                // Do not propagate if the channel itself is in cluster
                if (!channel.getChannelType().isClusterChannel()) {
                    channel.handleReplicationEvents(events);
                    handled = true;
                }
            }
        }
        // Reached when the repo has no map, an empty map, or only cluster channels. haAddon is
        // then asked to propagate removal, using a model with the repo key, this member's server
        // id and the outboundStream type.
        if (!handled) {
            // no channel for this repo and this member is not managing
            haAddon.propagateRemoveReplicationListener(new ReplicationOwnerModel(events.getRepoKey(),
                    haAddon.getCurrentMemberServerId(),
                    null, ChannelType.outboundStream.name(), ""));
        }
    }

    private void addOrReplaceChannel(String repoKey, String owner, OutboundReplicationChannel replicationChannel) {
        // Synchronized so that two concurrent first registrations start only one loop. A newly
        // started loop replaces keepAliveThread, so an older loop that is still sleeping sees it
        // is no longer current and ends when it wakes.
        synchronized (this) {
            if (!keepAliveThreadRunning) {
                keepAliveThreadRunning = true;
                keepAliveThread = new ChannelKeepAliveThread();
                new Thread(keepAliveThread, "Remote-Event-Replication-Channel-Keepalive").start();
            }
        }
        // computeIfAbsent creates the per-repo concurrent map atomically, so concurrent first
        // registrations for one repo share the same inner map.
        Map<String, OutboundReplicationChannel> repoOutboundChannels = outboundChannels.computeIfAbsent(
                repoKey, key -> Maps.newConcurrentMap());
        // Allowed maximum pull replication subscribers per repo
        // "0" means equals = not permitted
        long maxPullReplicationPerRepoAllowed = ConstantValues.eventBasedMaxPullReplicationPerRepo.getLong();
        // No more room for new channels and channels map has no channel for this owner
        if (repoOutboundChannels.size() >= maxPullReplicationPerRepoAllowed && repoOutboundChannels.get(owner) == null) {
            // With a limit of 2 and owners a and b already present, a new owner c is refused, but
            // a or b registering again passes because its entry exists. With a limit of 0, every
            // new owner is refused.
            String msg = "Cannot add another subscriber to event based pull replication for repo "
                    + repoKey + " - Too many subscribers! " +
                    "(maximum allowed configured to: " + maxPullReplicationPerRepoAllowed + ")";
            // prevent spamming on log
            long currentTimeMillis = System.currentTimeMillis();
            // The message is logged at most once per hour across all repos, but the
            // BadRequestException is thrown on every refusal.
            if (lastBlockedPullReplicationMessageTime + TimeUnit.HOURS.toMillis(1) < currentTimeMillis) {
                lastBlockedPullReplicationMessageTime = currentTimeMillis;
                log.error(msg);
            }
            throw new BadRequestException(msg);
        } else {
            log.info("Established outbound remote replication channel for {}", owner);
            // put override builtin latest version, considered "more actual"
            ReplicationChannel prevChannel = repoOutboundChannels.put(owner, replicationChannel);
            // put returns the owner's previous channel, if any. It is destroyed only after the new
            // one is in the map, so the owner's entry is never empty in between.
            if (prevChannel != null) {
                prevChannel.destroy();
            }
        }
    }

    @Override
    public ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel,
            String targetNode, String requestOrigin, ArtifactoryVersion artifactoryVersion) {
        ReplicationChannel replicationChannel;
        // The channel type comes from the owner model, and targetNode becomes the owner key. Any
        // type other than the two outbound ones throws UnsupportedOperationException.
        switch (replicationOwnerModel.retrieveChannelType()) {
            case outboundStream:
                replicationChannel = createStreamReplicationChannel(replicationOwnerModel, targetNode, artifactoryVersion);
                break;
            case outboundCluster:
                replicationChannel = createClusterReplicationChannel(replicationOwnerModel, targetNode, requestOrigin);
                break;
            default:
                throw new UnsupportedOperationException("OutboundRemoteReplicationManager " +
                        "support only outboundStream and outboundCluster channels");
        }

        return replicationChannel;
    }

    private ReplicationChannel createClusterReplicationChannel(ReplicationOwnerModel replicationOwnerModel,
            String targetNode, String requestOrigin) {
        // Cluster channels get the model's channel uuid and the request origin; streaming channels
        // get the object mapper and the remote version instead.
        OutboundReplicationChannel replicationChannel = new ClusterAggregatingOutboundReplicationChannel(
                replicationOwnerModel.getRepoKey(), haAddon, targetNode,
                replicationOwnerModel.getChannelUuid(), requestOrigin,
                replicationOwnerModel.getPathPrefix());
        addOrReplaceChannel(replicationOwnerModel.getRepoKey(), targetNode, replicationChannel);
        return replicationChannel;
    }

    private ReplicationChannel createStreamReplicationChannel(ReplicationOwnerModel replicationOwnerModel,
            String targetNode, ArtifactoryVersion artifactoryVersion) {
        OutboundReplicationChannel replicationChannel = new StreamingOutboundReplicationChannel(
                objectMapper, replicationOwnerModel.getRepoKey(), targetNode, haAddon, artifactoryVersion,
                replicationOwnerModel.getPathPrefix());
        addOrReplaceChannel(replicationOwnerModel.getRepoKey(), targetNode, replicationChannel);
        return replicationChannel;
    }

    @Override
    public void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel) {
        // Removes only when the owner's channel exists, has the same type, and its uuid matches,
        // unless the model's uuid is null. For example, if owner n1 re-established with uuid B
        // after A, a late removal carrying A leaves B in place.
        Map<String, OutboundReplicationChannel> repoOwnerChannels = outboundChannels.get(replicationOwnerModel.getRepoKey());
        if (repoOwnerChannels != null) {
            ReplicationChannel outboundChannel = repoOwnerChannels.get(replicationOwnerModel.getOwner());
            if (outboundChannel != null &&
                    isSameChannelType(outboundChannel, replicationOwnerModel.retrieveChannelType()) &&
                    isSameUuidOrNull(replicationOwnerModel, repoOwnerChannels)) {
                removeAndDestroyChannel(replicationOwnerModel, repoOwnerChannels);
            }
        }
    }

    private boolean isSameChannelType(ReplicationChannel outboundChannel, ChannelType channelType) {
        return outboundChannel.getChannelType().equals(channelType);
    }

    /**
     * In case this is not heartbeat ping (uuid null) - perform remove only for the same uuid as received
     */
    private boolean isSameUuidOrNull(ReplicationOwnerModel replicationOwnerModel,
            Map<String, OutboundReplicationChannel> repoOwnerChannels) {
        // Looks the owner's channel up again by owner; the caller has already checked that it is
        // non-null.
        return repoOwnerChannels.get(replicationOwnerModel.getOwner()).getUuid().equals(replicationOwnerModel.getChannelUuid()) ||
                replicationOwnerModel.getChannelUuid() == null;
    }

    private void removeAndDestroyChannel(ReplicationOwnerModel replicationOwnerModel, Map<String,
            OutboundReplicationChannel> repoOwnerChannels) {
        // remove may return null if another thread removed the same owner first, in which case
        // nothing is destroyed here.
        OutboundReplicationChannel removedChannel = repoOwnerChannels.remove(replicationOwnerModel.getOwner());

        if (removedChannel != null) {
            removedChannel.destroy();
        }
        // Remove empty map for clean NO "dummy" entries
        if (repoOwnerChannels.size() == 0) {
            // Dropping the empty repo entry keeps hasRemoteReplicationForRepo and getNodeChannels
            // accurate. When no repo remains, the loop stops after its sleep, and the next
            // registration starts a new one.
            outboundChannels.remove(replicationOwnerModel.getRepoKey());
            if (outboundChannels.isEmpty()) {
                keepAliveThreadRunning = false;
            }
        }
    }

    private boolean anyStreamChannel(Map.Entry<String, Map<String, OutboundReplicationChannel>> channels,
            ChannelType channelType) {
        return channels.getValue().values().stream().anyMatch(channel -> isSameChannelType(channel, channelType));
    }

    /**
     * Runs on its own thread, started from addOrReplaceChannel, and checks both exit conditions
     * before each pass.
     */
    private class ChannelKeepAliveThread implements Runnable {
        @Override
        public void run() {
            while (keepAliveThreadRunning && keepAliveThread == this) {
                outboundChannels.values().forEach(entry -> entry.values().forEach(this::dispatchForChannel));
                try {
                    // The pause between passes is dispatchIntervals milliseconds; an interrupt
                    // only cuts one sleep short.
                    Thread.sleep(dispatchIntervals);
                } catch (InterruptedException e) {
                    String message = "Outbound remote event based replication keep alive thread interrupted";
                    log.trace(message, e);
                    // The loop ends only by its condition above.
                }
            }
        }

        /**
         * Called for every channel of every repo on each pass; the choice depends only on whether
         * the channel type is outbound stream.
         */
        private void dispatchForChannel(OutboundReplicationChannel channel) {
            if (channel.getChannelType().isOutboundStream()) {
                // Stream channel, dispatch an empty work item
                channel.handleReplicationEvents(new ReplicationEventQueueWorkItem());
            } else {
                // Other channels, empty write
                channel.write(null);
            }
        }
    }
}
