package org.talleto.addon.replication.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.HaAddon;
import org.talleto.addon.replication.core.push.event.PushReplicationEventQueueItem;
import org.talleto.addon.replication.core.remote.event.InboundRemoteReplicationManager;
import org.talleto.addon.replication.core.remote.event.InboundReplicationEventsQueue;
import org.talleto.addon.replication.core.remote.event.OutboundRemoteReplicationManager;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.RemoteReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationChannelManager;
import org.talleto.addon.replication.event.ReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.schedule.TaskService;
import org.talleto.version.ArtifactoryVersion;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible to manage the event based replication channels.
 * The manager is holding all the {@link org.talleto.addon.replication.event.ReplicationChannelManager} and
 * delegates the actions to the correct one based on the request properties.
 *
 */
class EventBasedRemoteReplicationManager {

    private static final Logger log = LoggerFactory.getLogger(EventBasedRemoteReplicationManager.class);

    private Map<ChannelType, ReplicationChannelManager> replicationManagerMap = Maps.newHashMap();

    // Mapping between repo keys and their events
    private Map<String, Set<PushReplicationEventQueueItem>> outboundEventsByRepo = Maps.newConcurrentMap();

    // Mapping between repo keys and their events
    private Map<String, Set<ReplicationEventQueueItem>> repoKeyInboundQueuedEvents = Maps.newConcurrentMap();
    /**
     * One single-threaded executor per local repo key. Each is created on the first submit for
     * that repo, shut down and removed on reload when the repo disappears, and shut down by
     * destroy.
     */
    private final ConcurrentMap<String, ExecutorService> executors;

    /**
     * We will pick up to MAX_REPLICATION_ITEMS from the queue and execute them
     */
    private static final int MAX_REPLICATION_ITEMS = 100;

    /**
     * Builds one shared ObjectMapper that leaves null fields out of the JSON. Both channel
     * managers get this mapper. The inbound events queue is looked up as a bean, so the
     * application context must already be available.
     */
    EventBasedRemoteReplicationManager(HaAddon haAddon, TaskService taskService, String artifactoryServiceId) {

        executors = new ConcurrentHashMap<>();

        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        // OUTBOUND EVENT BASED REPLICATION SETUP
        // For the outbound replication streams - the outbound manager covers both push-stream and push-cluster
        ReplicationChannelManager outboundRemoteReplicationManager =
                new OutboundRemoteReplicationManager(objectMapper, haAddon);
        // The push-stream and push-cluster keys deliberately share one manager instance.
        // getOutboundManager looks up only outboundStream, so both keys must keep pointing at the
        // same object.
        replicationManagerMap.put(ChannelType.outboundStream, outboundRemoteReplicationManager);
        replicationManagerMap.put(ChannelType.outboundCluster, outboundRemoteReplicationManager);

        // INBOUND EVENT BASED REPLICATION SETUP
        InboundReplicationEventsQueue inboundReplicationEventsQueue = ContextHelper.get().beanForType(InboundReplicationEventsQueue.class);
        ReplicationChannelManager inboundRemoteReplicationManager =
                new InboundRemoteReplicationManager(haAddon, inboundReplicationEventsQueue, taskService, objectMapper,
                        artifactoryServiceId);

        // Both inbound keys share one manager. getInboundManager looks up only inboundCluster.
        replicationManagerMap.put(ChannelType.inboundStream, inboundRemoteReplicationManager);
        replicationManagerMap.put(ChannelType.inboundCluster, inboundRemoteReplicationManager);
    }

    /**
     * Constructor with externally supplied channel managers
     */
    EventBasedRemoteReplicationManager(Map<ChannelType, ReplicationChannelManager> replicationChannelManagerMap) {
        // The supplied map is used as given, not copied. It must contain the inboundCluster and
        // outboundStream keys, or destroy, reload and the event handlers fail with a
        // NullPointerException.
        this.executors = new ConcurrentHashMap<>();
        this.replicationManagerMap = replicationChannelManagerMap;
    }

    /**
     * Establish the requested replication channel
     *
     * @param replicationOwnerModel - One owner per replication key - so one source repo can have multiple target
     *                              repositories, these target can be on one target host or on many different hosts (cluster)
     * @param targetNode            The node to push or pull from.
     * @param requestOrigin         The channel type as requested to establish
     * @param artifactoryVersion    The remote version of Artifactory - could be null
     * @return The established replication channel to the target node
     */
    ReplicationChannel establishReplicationChannel(
            ReplicationOwnerModel replicationOwnerModel,
            String targetNode,
            String requestOrigin,
            ArtifactoryVersion artifactoryVersion) {

        // If the owner's channel type has no entry in the map, the lookup returns null and the
        // next call throws a NullPointerException.
        final ReplicationChannelManager replicationChannelManager =
                replicationManagerMap.get(replicationOwnerModel.retrieveChannelType());

        return replicationChannelManager.establishReplicationChannel(replicationOwnerModel, targetNode, requestOrigin,
                artifactoryVersion);
    }

    /**
     * Terminate the requested replication channel
     *
     * @param replicationOwnerModel - One owner per replication key - so one source repo can have multiple target
     *                              repositories, these target can be on one target host or on many different hosts (cluster)
     */
    void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel) {

        final ReplicationChannelManager replicationChannelManager
                = replicationManagerMap.get(replicationOwnerModel.retrieveChannelType());

        replicationChannelManager.removeReplicationChannel(replicationOwnerModel);
    }

    /**
     * Handle the inbound remote replication events by the repo
     */
    void handleInboundStreamEvents(String repoKey) {

        // Precondition: addInboundBinaryChangeEventToQueue has already run for this repo key.
        // Otherwise there is no set for it and isEmpty throws.
        Set<ReplicationEventQueueItem> eventsPerRepo = repoKeyInboundQueuedEvents.get(repoKey);

        // Drains the set in batches of at most MAX_REPLICATION_ITEMS. For example, 250 queued
        // events go out as 100, 100 and 50. Events added while the loop runs are picked up by
        // later passes, because the set is a concurrent key set with a weakly consistent iterator.
        while (!eventsPerRepo.isEmpty()) {

            int i = 0;
            final Iterator<ReplicationEventQueueItem> eventsIterator = eventsPerRepo.iterator();
            List<ReplicationEventQueueItem> collectedEvents = Lists.newArrayList();
            // hasNext is tested before i is incremented, and the post-increment lets i pass only
            // for values 0 to 99. So each batch holds at most 100 events, and no event is consumed
            // and then dropped.
            while (eventsIterator.hasNext() && i++ < MAX_REPLICATION_ITEMS) {
                ReplicationEventQueueItem pushEvent = eventsIterator.next();
                RemoteReplicationEventQueueItem pushEventQueueItem = new RemoteReplicationEventQueueItem(pushEvent);
                collectedEvents.add(pushEventQueueItem);
                // Each event is removed as it is collected, so it is sent only once and the outer
                // loop can end.
                eventsIterator.remove();
            }

            getInboundManager().
                    handleReplicationEvents(new ReplicationEventQueueWorkItem(repoKey, collectedEvents));
        }
    }

    /**
     * Shut down the channel managers and the executors
     */
    void destroy() {
        // The managers are stopped first, then every executor is shut down with shutdownNow. That
        // drops queued tasks without running them and interrupts running ones. Executors stay in
        // the map.
        getInboundManager().destroy();
        getOutboundManager().destroy();
        executors.values().forEach(ExecutorService::shutdownNow);
    }

    /**
     * Reload the new config
     */
    void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {

        getInboundManager().reload(newDescriptor, oldDescriptor);
        // The outbound channels are closed only when pull replications change from allowed to
        // blocked. If they were already blocked, or are unblocked, the outbound manager is
        // reloaded instead.
        if (newDescriptor.getReplicationsConfig().isBlockPullReplications() &&
                !oldDescriptor.getReplicationsConfig().isBlockPullReplications()) {
            log.debug("Pull replications has been blocked - closing all outbound event based replication channels");
            getOutboundManager().destroy();
        } else {
            getOutboundManager().reload(newDescriptor, oldDescriptor);
        }

        // If a repo was deleted, its executor should be shutdown
        closeExecutorsOfRemovedRepos(executors, newDescriptor, oldDescriptor);
    }

    /**
     * Is the local repo is subscribed to event based replication channels
     *
     * @param repoKey - The local repo subscribers to query
     * @return True if the repo has subscribers, else False
     */
    boolean isSubscribedToReplicationChannel(String repoKey) {
        return getOutboundManager().hasRemoteReplicationForRepo(repoKey);
    }

    /**
     * Stop outbound channels - used in case of shutting down pull/push replications
     */
    void stopAllOutboundChannels() {
        getOutboundManager().destroy();
    }

    /**
     * Send artifact event to channels - if there are subscribers to send the event to
     */
    void handleLocalBinaryChangeEvents(String repoKey) {

        // Precondition: addLocalArtifactChangeEventToQueue has already run for this repo key.
        // Otherwise the set is absent and isEmpty throws.
        Set<PushReplicationEventQueueItem> eventsPerRepo = outboundEventsByRepo.get(repoKey);

        while (!eventsPerRepo.isEmpty()) {

            int i = 0;
            final Iterator<PushReplicationEventQueueItem> eventsIterator = eventsPerRepo.iterator();
            List<ReplicationEventQueueItem> collectedEvents = Lists.newArrayList();
            // Same batching as the inbound path: at most 100 events per work item, each removed
            // from the set as it is taken.
            while (eventsIterator.hasNext() && i++ < MAX_REPLICATION_ITEMS) {
                PushReplicationEventQueueItem pushEvent = eventsIterator.next();
                RemoteReplicationEventQueueItem remoteReplicationEventQueueItem
                        = new RemoteReplicationEventQueueItem(pushEvent);
                collectedEvents.add(remoteReplicationEventQueueItem);
                eventsIterator.remove();
            }

            getOutboundManager().
                    handleReplicationEvents(new ReplicationEventQueueWorkItem(repoKey, collectedEvents));
        }
    }

    /**
     * Propagate events from one event-based channel to the other nodes in the cluster
     *
     * @param events - events to share with the other members in the cluster
     */
    void handleOtherNodesBinaryChangeEvents(ReplicationEventQueueWorkItem events) {
        getOutboundManager().handlePropagatedRemoteReplicationEvents(events);
    }

    /**
     * Offer the local events into the relevant queue
     *
     * @param pushReplicationEventQueueItem the event to put on the local event queue
     */
    void addLocalArtifactChangeEventToQueue(PushReplicationEventQueueItem pushReplicationEventQueueItem) {
        // computeIfAbsent on the concurrent map gives each repo exactly one set, even with
        // concurrent callers. The set is unordered, so events are not dispatched in arrival order.
        // Equal events collapse into one.
        outboundEventsByRepo.computeIfAbsent(pushReplicationEventQueueItem.getRepoKey(), repoKey -> ConcurrentHashMap.newKeySet())
                .add(pushReplicationEventQueueItem);
    }

    /**
     * Returns list of the current connected event-based channel target nodes
     *
     * @param channelType - The type of channels to return - push/push-cluster
     * @return List of all the connected nodes to that channel type (remote)
     */
    List<String> getNodeChannels(ChannelType channelType) {

        final ReplicationChannelManager replicationChannelManager
                = replicationManagerMap.get(channelType);

        return replicationChannelManager.getNodeChannels(channelType);
    }

    /**
     * Offer the inbound pull replication events into the relevant queue
     *
     * @param eventsItem the event to put on the local event queue
     */
    void addInboundBinaryChangeEventToQueue(ReplicationEventQueueWorkItem eventsItem) {
        // Same rules as the outbound queue: one concurrent set per repo, unordered, and equal
        // events stored once.
        repoKeyInboundQueuedEvents.computeIfAbsent(eventsItem.getRepoKey(), repoKey -> ConcurrentHashMap.newKeySet())
                .addAll(eventsItem.getEvents());
    }

    private ReplicationChannelManager getInboundManager() {
        return replicationManagerMap.get(ChannelType.inboundCluster);
    }

    private ReplicationChannelManager getOutboundManager() {
        return replicationManagerMap.get(ChannelType.outboundStream);
    }

    public Set<String> getRemoteRepoSubscribers(String repoKey) {
        return getOutboundManager().getRemoteRepoSubscribers(repoKey);
    }

    public void releaseAllReposSubscribers() {
        log.debug("Closing all outbound event based replication channels");
        getOutboundManager().destroy();
    }

    // ============================= Artifact pull event replication

    public void submit(ReplicationEventQueueWorkItem events) {
        String localRepoKey = events.getRepoKey();
        // Events of one repo run one at a time in submit order. When the bounded queue is full,
        // the executor's default policy throws RejectedExecutionException, and the events not yet
        // submitted from this work item are not submitted.
        ExecutorService executor = executors.computeIfAbsent(localRepoKey, repo -> getSingleThreadExecutor());
        events.getEvents().forEach(event ->
                executor.submit(new ArtifactPullEventReplicationWorker(localRepoKey, event))
        );
    }

    /**
     * Core and max size are both 1 and the core thread never times out, so the keep-alive value
     * has no effect. The queue capacity is read when the executor is created, so a changed
     * constant affects only executors created afterwards. The capacity must be positive, or
     * LinkedBlockingQueue rejects it.
     */
    private static ThreadPoolExecutor getSingleThreadExecutor() {
        int maxInboundEventsPerExecutor = ConstantValues.eventBasedMaxPullReplicationInboundEventsPerRepo.getInt();
        return new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(maxInboundEventsPerExecutor));
    }

    /**
     * A key counts as deleted only if it is in the old remote repositories map and not in the new
     * one. Keys never listed among remote repositories are never treated as deleted.
     */
    private static boolean isRepoDeleted(String repoKey, CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        Map<String, RemoteRepoDescriptor> newReposMap = newDescriptor.getRemoteRepositoriesMap();
        Map<String, RemoteRepoDescriptor> oldReposMap = oldDescriptor.getRemoteRepositoriesMap();
        return oldReposMap.containsKey(repoKey) && !newReposMap.containsKey(repoKey);
    }

    /**
     * Removes entries while streaming the key set. This relies on a map whose iteration tolerates
     * concurrent change, as the ConcurrentHashMap field does.
     */
    static void closeExecutorsOfRemovedRepos(Map<String, ExecutorService> executors, CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        executors.keySet().stream()
                .filter(repoKey -> isRepoDeleted(repoKey, newDescriptor, oldDescriptor))
                .forEach(repoKey -> {
                    ExecutorService executor = executors.remove(repoKey);
                    // Only the caller whose remove actually returned the executor shuts it down,
                    // so a concurrent removal does not shut it down twice.
                    if (executor != null) {
                        log.debug("Removing and shutting down replication executor for repo {}", repoKey);
                        executor.shutdownNow();
                    }
                });
    }

    /**
     * Runs a single pull event on the repo's own executor. It is an inner class so it can reach
     * getInboundManager.
     */
    private class ArtifactPullEventReplicationWorker implements Runnable {

        private final String localRepoKey;

        private final ReplicationEventQueueItem replicationEventQueueItem;

        public ArtifactPullEventReplicationWorker(String localRepoKey,
                ReplicationEventQueueItem replicationEventQueueItem) {
            this.localRepoKey = localRepoKey;
            this.replicationEventQueueItem = replicationEventQueueItem;
        }

        @Override
        public void run() {
            getInboundManager().handleReplicationEvent(localRepoKey, replicationEventQueueItem);
        }
    }
}
