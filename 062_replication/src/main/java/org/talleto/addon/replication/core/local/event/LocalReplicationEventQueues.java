/*
 * Keeps event queues for local replications, grouped by local repository key and then by
 * replication key, and routes replication events to them. applyNewConfiguration first prunes the
 * queues that the new configuration no longer keeps active, then creates or updates queues for
 * each configured repository. offerEvent finds the event's repository, asks the replication
 * service whether each target should receive the event, and hands accepted events to the queue
 * along with the shared executor. Both configuration changes and event offers read and write the
 * same `queues` map, which this class uses without locking.
 */
package org.talleto.addon.replication.core.local.event;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.InternalReplicationService;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalReplicationEventQueues {
    private static final Logger log = LoggerFactory.getLogger(LocalReplicationEventQueues.class);
    /**
     * The outer key is the local repository key and the inner key is a key from
     * getLocalReplicationsPerRepoMap. A repository entry is added only when at least one of its
     * replications is enabled, but pruning can later leave an entry with an empty inner map.
     */
    private final Map<String, Map<String, ContextInitializingEventQueue>> queues = Maps.newHashMap();
    /**
     * This one executor is passed to every queue's offer, and shutdownQueue stops it for all of
     * them.
     */
    private final ExecutorService pool;
    private InternalReplicationService replicationService;

    public LocalReplicationEventQueues() {
        // A cached pool creates threads on demand and reuses idle ones.
        this(Executors.newCachedThreadPool());
    }

    /**
     * The replication service is looked up from the Spring context here, so that context must
     * already be available when this object is built.
     */
    LocalReplicationEventQueues(ExecutorService pool) {
        this.pool = pool;
        replicationService =
                InternalContextHelper.get().beanForType(InternalReplicationService.class);
    }

    public void applyNewConfiguration(CentralConfigDescriptor newDescriptor) {
        Map<String, LocalReplicationDescriptor> localRepoMap = newDescriptor.getLocalReplicationsMap();
        Set<String> localRepoKeySet = localRepoMap.keySet();
        // Pruning runs before creation, so queues created in this call are never checked by the
        // removal pass.
        removeInactiveRepoQueueData(localRepoKeySet, newDescriptor);
        for (String localRepoKey : localRepoKeySet) {
            createOrUpdateQueues(localRepoKey, newDescriptor);
        }
    }

    /**
     * Returns the result of the last queue offer that passed the plugin check, because each later
     * offer overwrites `isReady`. For example, with two targets where the first accepts and the
     * second is rejected by the plugin, the result is true. It is false when the repository has no
     * queues or every target is rejected.
     */
    public boolean offerEvent(EventQueueItem queueItem) {
        boolean isReady = false;
        String repoKey = queueItem.context().repoPath.getRepoKey();
        if (queues.containsKey(repoKey)) {
            Map<String, ContextInitializingEventQueue> contextInitializingEventQueueMap = queues.get(repoKey);
            for (ContextInitializingEventQueue queue : contextInitializingEventQueueMap.values()) {
                ReplicationTargetInfo targetInfo = queue.getTargetServerInfo();
                // Test if user plugin accept to replicate
                if (!replicationService.shouldReplicate(queueItem.context().repoPath, targetInfo, queueItem.type())) {
                    log.debug("User plugin rejected replication of path {} to/from target {}"
                            , queueItem.context().repoPath.toPath(), targetInfo);
                    // Only this target is skipped; the remaining queues still receive the event.
                    continue;
                }
                isReady = queue.offer(pool, queueItem);
            }
            return isReady;
        } else {
            log.debug("Refusing to queue local replication event for '{}': not active queue was found.",
                    queueItem.context().repoPath);
        }
        return false;
    }

    public void shutdownQueue() {
        pool.shutdownNow();
    }

    /**
     * Drops every repository entry whose key is missing from the new configuration. For each
     * repository that is kept, it visits each of its replication queues once and removes the ones
     * that should be deleted.
     */
    private void removeInactiveRepoQueueData(Set<String> localRepoKeySet,
            CentralConfigDescriptor newDescriptor) {
        Iterator<Map.Entry<String, Map<String, ContextInitializingEventQueue>>>
                queueIterator = queues.entrySet().iterator();
        while (queueIterator.hasNext()) {
            String repoKey = queueIterator.next().getKey();
            if (localRepoKeySet.contains(repoKey)) {
                Map<String, LocalReplicationDescriptor> replicationMap = newDescriptor.getLocalReplicationsPerRepoMap(repoKey);
                Map<String, ContextInitializingEventQueue> replicationQueueMap = queues.get(repoKey);
                Iterator<Map.Entry<String, ContextInitializingEventQueue>> replicationIterator =
                        replicationQueueMap.entrySet().iterator();
                while (replicationIterator.hasNext()) {
                    removeInActiveReplicationQueue(replicationMap, replicationIterator);
                }
            } else {
                log.debug("Unable to find a local repository configuration for '{}': removing event queue",
                        repoKey);
                // Removing through the iterator keeps the ongoing iteration over `queues` valid.
                queueIterator.remove();
            }
        }
    }

    /**
     * Advances the iterator exactly once per call, so the caller's hasNext loop visits each entry
     * once. When the new per-repository replication map is empty, no queue is removed here.
     */
    private void removeInActiveReplicationQueue(Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
            Iterator<Map.Entry<String, ContextInitializingEventQueue>> replicationIterator) {
        Map.Entry<String, ContextInitializingEventQueue> replicationEntry = replicationIterator.next();
        Set<String> localReplicationDescriptorSet = localReplicationDescriptorMap.keySet();
        if (!localReplicationDescriptorSet.isEmpty() &&
                replicationShouldBeDeleted(replicationEntry, localReplicationDescriptorMap, localReplicationDescriptorSet)) {
            log.debug("Unable to find a local replication configuration for '{}': removing event queue",
                    replicationEntry.getKey());
            replicationIterator.remove();
        }
    }

    /**
     * Reads the block-push flag from the central config currently loaded in the context, not from
     * the descriptor passed to applyNewConfiguration. Returns false only when push is not blocked
     * and the key is present, enabled, and has event replication on. Blocked push, a missing key,
     * a disabled replication or event replication turned off all return true.
     */
    private boolean replicationShouldBeDeleted
            (Map.Entry<String, ContextInitializingEventQueue> replicationEntry,
             Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
             Set<String> localReplicationDescriptorSet) {
        CentralConfigDescriptor descriptor = ContextHelper.get().getCentralConfig().getDescriptor();
        boolean blockPushReplications = descriptor.getReplicationsConfig().isBlockPushReplications();
        if (!blockPushReplications) {
            if (!localReplicationDescriptorSet.contains(replicationEntry.getKey())) {
                return true;
            }
            if (localReplicationDescriptorSet.contains(replicationEntry.getKey()) &&
                    localReplicationDescriptorMap.get(replicationEntry.getKey()).isEnabled() &&
                    localReplicationDescriptorMap.get(replicationEntry.getKey()).isEnableEventReplication()) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * For a repository that already has queues, only enabled replications are added or updated.
     * Disabled ones were already removed during pruning when the repository's replication map was
     * non-empty.
     */
    private void createOrUpdateQueues(String localRepoKey, CentralConfigDescriptor newDescriptor) {
        Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap =
                newDescriptor.getLocalReplicationsPerRepoMap(localRepoKey);
        Set<String> localReplicationSet = localReplicationDescriptorMap.keySet();
        if (queues.containsKey(localRepoKey)) {
            Map<String, ContextInitializingEventQueue> contextQueuesMap = queues.get(localRepoKey);
            for (String repoKey : localReplicationSet) {
                if (isReplicationEnable(localReplicationDescriptorMap, repoKey)) {
                    addOrUpdateReplicationQueue(localReplicationDescriptorMap, contextQueuesMap, repoKey);
                }
            }
        } else {
            // A repository seen for the first time gets an entry only if at least one of its
            // replications is enabled.
            addNewRepositoryDataToQueue(localRepoKey, localReplicationDescriptorMap);
        }
    }

    private void addNewRepositoryDataToQueue
            (String localRepoKey, Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap) {
        Map<String, ContextInitializingEventQueue> newLocalRepoQueue =
                getNewQueueContextMap(localReplicationDescriptorMap);
        if (!newLocalRepoQueue.isEmpty()) {
            // The stored map is built a second time from the same descriptors; it is not the
            // instance tested above.
            queues.put(localRepoKey, getNewQueueContextMap(localReplicationDescriptorMap));
        }
    }

    /**
     * An existing queue is kept and given the new descriptor through updateContext; a replication
     * without a queue gets a new one.
     */
    private void addOrUpdateReplicationQueue(Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
            Map<String, ContextInitializingEventQueue> contextQueuesMap, String repoKey) {
        if (contextQueuesMap.containsKey(repoKey)) {
            ContextInitializingEventQueue contextQueue = contextQueuesMap.get(repoKey);
            contextQueue.updateContext(localReplicationDescriptorMap.get(repoKey));
        } else {
            contextQueuesMap.put(repoKey, new ContextInitializingEventQueue(localReplicationDescriptorMap.get(repoKey)));
        }
    }

    /**
     * Uses the same conditions and the same config source as replicationShouldBeDeleted. So, for a
     * key present in the map, a replication is enabled exactly when it would not be deleted.
     */
    private boolean isReplicationEnable
            (Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap, String repoKey) {
        CentralConfigDescriptor descriptor = ContextHelper.get().getCentralConfig().getDescriptor();
        boolean blockPushReplications = descriptor.getReplicationsConfig().isBlockPushReplications();
        if (localReplicationDescriptorMap.get(repoKey).isEnabled() &&
                !blockPushReplications &&
                localReplicationDescriptorMap.get(repoKey).isEnableEventReplication()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new HashMap holding queues only for enabled replications, which may be empty.
     */
    private Map<String, ContextInitializingEventQueue>
    getNewQueueContextMap(Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap) {
        Map<String, ContextInitializingEventQueue> contextInitializingEventQueueMap = new HashMap<>();
        Set<String> localRepoKeySet = localReplicationDescriptorMap.keySet();
        for (String repoKey : localRepoKeySet) {
            if (isReplicationEnable(localReplicationDescriptorMap, repoKey)) {
                contextInitializingEventQueueMap.put(repoKey,
                        new ContextInitializingEventQueue(localReplicationDescriptorMap.get(repoKey)));
            }
        }
        return contextInitializingEventQueueMap;
    }
}
