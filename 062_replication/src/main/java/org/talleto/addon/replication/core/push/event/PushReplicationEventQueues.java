/*
 * Keeps push-replication event queues in a two-level map, from repository key to target URL to
 * EventQueue, and hands queued events to one shared thread pool. applyNewConfiguration first
 * prunes repositories and targets that the new configuration no longer enables, then creates
 * queues for newly enabled targets and updates existing ones. offerEvent fans one item out to
 * every queue of its repository, while initQueue and checkIfExists look up a single repository and
 * target pair. shutdownQueue stops the pool shared by all queues.
 */
package org.talleto.addon.replication.core.push.event;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the event queues for all local repositories, mapped by their key.
 *
 * Upon every configuration change all queues are re-synchronized with the new configuration
 */
public class PushReplicationEventQueues {

    private static final Logger log = LoggerFactory.getLogger(PushReplicationEventQueues.class);

    /**
     * The outer key is the local repository key and the inner key is the target URL from the
     * per-repository replication map; a repository may remain here with an empty inner map when
     * none of its targets is enabled.
     */
    private final Map<String, Map<String, EventQueue>> queues;

    private final ExecutorService pool;

    /**
     * Zero core threads and a SynchronousQueue mean each submitted task either takes an idle
     * thread or gets a new one, and threads idle for 60 seconds are released.
     */
    public PushReplicationEventQueues() {
        this(
                new ThreadPoolExecutor(
                        // Same as Executors.newCachedThreadPool but created explicitly to get named threads
                        0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                        new ThreadFactoryBuilder().setNameFormat("Artifactory event replication %d").build()
                )
        );
    }

    /**
     * Takes the pool from the caller, and every EventQueue receives this one executor through
     * offer.
     */
    PushReplicationEventQueues(ExecutorService pool) {
        super();
        this.queues = Maps.newHashMap();
        this.pool = pool;
    }

    public void applyNewConfiguration(CentralConfigDescriptor newDescriptor) {
        Map<String, LocalReplicationDescriptor> localRepoMap = newDescriptor.getLocalReplicationsMap();
        Set<String> localRepoKeySet = localRepoMap.keySet();

        // First remove queues that should no longer be active, based on the new configuration
        removeInactiveRepoQueueData(localRepoKeySet, newDescriptor);

        // Then add or update queues for the replications enabled in the new configuration
        for (String localRepoKey : localRepoKeySet) {
            createOrUpdateQueues(localRepoKey, newDescriptor);
        }
    }

    /**
     * The item is given to every queue of its repository in map iteration order, and the returned
     * flag is whatever the last queue's offer returned; a repository whose inner map is empty
     * returns false without offering to any queue.
     */
    public boolean offerEvent(PushReplicationEventQueueItem queueItem) {
        if (eventIsInvalid(queueItem)) {
            return false;
        }
        boolean isReady = false;
        RepoPath repoPath = queueItem.context().repoPath;
        String repoKey = repoPath.getRepoKey();
        if (queues.containsKey(repoKey)) {
            Map<String, EventQueue> eventQueueMap = queues.get(repoKey);
            for (EventQueue queue : eventQueueMap.values()) {
                isReady = queue.offer(pool, queueItem);
            }
        } else {
            log.debug("Refusing to queue local replication event for '{}': no active queue was found.", repoPath);
            isReady = false;
        }
        return isReady;
    }

    public void shutdownQueue(){
        // shutdownNow attempts to stop running tasks and discards waiting ones; the pool accepts
        // no new tasks afterwards.
        pool.shutdownNow();
    }

    /**
     * Returns false when either the repository or the target has no queue; otherwise it
     * initializes that queue and reports whether its context ended up initialized.
     */
    public boolean initQueue(String repoKey, String urlTarget){
        Map<String, EventQueue> repoQueues = queues.get(repoKey);
        if(repoQueues!=null){
           EventQueue queue = repoQueues.get(urlTarget);
            if(queue!=null){
                queue.initContextAndQueue();
                return queue.contextInitialized();
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Reports only whether a queue object exists for the pair, not whether it has been
     * initialized.
     */
    public boolean checkIfExists(String repoKey,String urlTarget) {
        Map<String, EventQueue> repoQueues = queues.get(repoKey);
        if(repoQueues==null){
            return false;
        }else{
            EventQueue queue = repoQueues.get(urlTarget);
            if(queue!=null){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * A null repoPath is rejected here because offerEvent reads the repo key from it right after
     * this check.
     */
    private boolean eventIsInvalid(PushReplicationEventQueueItem queueItem) {
        PushOperationContext itemContext = queueItem.context();
        if (itemContext.repoPath == null) {
            log.warn("Refusing to queue replication event with no repo path.");
            return true;
        }
        return false;
    }


    /**
     * Repositories missing from the new configuration are dropped whole through the iterator,
     * which avoids a ConcurrentModificationException; for kept repositories, each target queue is
     * checked against that repository's per-target descriptors.
     */
    private void removeInactiveRepoQueueData(Set<String> localRepoKeySet, CentralConfigDescriptor newDescriptor) {
        Iterator<Map.Entry<String, Map<String, EventQueue>>> queueIterator = queues.entrySet().iterator();
        while (queueIterator.hasNext()) {
            String repoKey = queueIterator.next().getKey();
            if (localRepoKeySet.contains(repoKey)) {
                Map<String, LocalReplicationDescriptor> replicationMap = newDescriptor.getLocalReplicationsPerRepoMap(repoKey);
                Map<String, EventQueue> replicationQueueMap = queues.get(repoKey);
                Iterator<Map.Entry<String, EventQueue>> replicationIterator = replicationQueueMap.entrySet().iterator();
                while (replicationIterator.hasNext()) {
                    removeInActiveReplicationQueue(replicationMap, replicationIterator);
                }
            } else {
                log.debug("Unable to find a local repository configuration for '{}': removing event queue", repoKey);
                queueIterator.remove();
            }
        }
    }

    /**
     * Advances the iterator by exactly one entry per call, so the caller's hasNext loop visits
     * each target once. When the repository's descriptor map is empty nothing is removed, even for
     * targets it no longer lists.
     */
    private void removeInActiveReplicationQueue(Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
            Iterator<Map.Entry<String, EventQueue>> replicationIterator) {
        Map.Entry<String, EventQueue> replicationEntry = replicationIterator.next();
        Set<String> localReplicationDescriptorSet = localReplicationDescriptorMap.keySet();
        if (!localReplicationDescriptorSet.isEmpty()) {
            if (replicationShouldBeDeleted(replicationEntry, localReplicationDescriptorMap,
                    localReplicationDescriptorSet)) {
                log.debug(
                        "Unable to find a local replication configuration for '{}': removing event queue",
                        replicationEntry.getKey());
                replicationIterator.remove();
            }
        }
    }

    /**
     * The block flag is read from the configuration currently held by ContextHelper, not from the
     * descriptor being applied. Example: with descriptors {a: enabled, event replication on}, a
     * queue for target b gives true because b is absent, while a queue for a gives true only if
     * push replication is blocked.
     */
    private boolean replicationShouldBeDeleted(Map.Entry<String, EventQueue> replicationEntry,
            Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
            Set<String> localReplicationDescriptorSet) {
        CentralConfigDescriptor descriptor = ContextHelper.get().getCentralConfig().getDescriptor();
        boolean blockPushReplications = descriptor.getReplicationsConfig().isBlockPushReplications();
        return blockPushReplications || !localReplicationDescriptorSet.contains(replicationEntry.getKey()) ||
                localReplicationDescriptorSet.contains(replicationEntry.getKey()) && (!localReplicationDescriptorMap.get(replicationEntry.getKey()).isEnabled() ||
                        !localReplicationDescriptorMap.get(replicationEntry.getKey()).isEnableEventReplication());
    }

    /**
     * Existing repositories only gain or update queues for enabled targets here; disabled or
     * missing targets were already pruned by removeInactiveRepoQueueData, which is why
     * applyNewConfiguration runs it first.
     */
    private void createOrUpdateQueues(String localRepoKey,
            CentralConfigDescriptor newDescriptor) {
        Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap = newDescriptor.getLocalReplicationsPerRepoMap(localRepoKey);
        Set<String> localReplicationSet = localReplicationDescriptorMap.keySet();
        if (queues.containsKey(localRepoKey)) {
            Map<String, EventQueue> contextQueuesMap = queues.get(localRepoKey);
            for (String targetUrl : localReplicationSet) {
                if (isReplicationEnable(localReplicationDescriptorMap, targetUrl)) {
                    addOrUpdateReplicationQueue(localReplicationDescriptorMap, contextQueuesMap, targetUrl,
                            localRepoKey);
                }
            }
        } else {
            addNewRepositoryDataToQueue(localRepoKey, localReplicationDescriptorMap);
        }
    }

    private void addNewRepositoryDataToQueue(String localRepoKey,
            Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap) {
        // The empty inner map is registered before it is filled so that addNewQueueContextMap can
        // fetch it from queues; it stays registered even if no target is enabled.
        Map<String, EventQueue> newLocalRepoQueue = new HashMap<>();
        queues.put(localRepoKey, newLocalRepoQueue);
        addNewQueueContextMap(localReplicationDescriptorMap, queues, localRepoKey);
    }

    private void addOrUpdateReplicationQueue(Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
            Map<String, EventQueue> contextQueuesMap, String targetUrl, String localRepoKey) {
        // A known target keeps its EventQueue and only has its context updated with the new
        // descriptor; an unknown target gets a fresh queue.
        if (contextQueuesMap.containsKey(targetUrl)) {
            EventQueue contextQueue = contextQueuesMap.get(targetUrl);
            contextQueue.updateContext(localReplicationDescriptorMap.get(targetUrl), targetUrl, localRepoKey);
        } else {
            try {
                contextQueuesMap.put(targetUrl, new EventQueue(localReplicationDescriptorMap.get(targetUrl)));
            } catch (RuntimeException e) {
                log.debug(
                        "Error while trying to insert eventQueue for repo '{}' and target '{}',can't create new task",
                        localRepoKey, targetUrl, e);
                log.warn(
                        "Error while trying to insert eventQueue for repo '{}' and target '{}',can't create new task",
                        localRepoKey, targetUrl);
            }
        }
    }

    /**
     * The key looked up here is a target URL from the per-repository map. A target counts as
     * enabled only when its descriptor is enabled, event replication is on and push replication is
     * not blocked globally.
     */
    private boolean isReplicationEnable(Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
            String repoKey) {
        CentralConfigDescriptor descriptor = ContextHelper.get().getCentralConfig().getDescriptor();
        boolean blockPushReplications = descriptor.getReplicationsConfig().isBlockPushReplications();
        return localReplicationDescriptorMap.get(repoKey).isEnabled() &&
                !blockPushReplications && localReplicationDescriptorMap.get(repoKey).isEnableEventReplication();
    }

    private void addNewQueueContextMap(Map<String, LocalReplicationDescriptor> localReplicationDescriptorMap,
            Map<String, Map<String, EventQueue>> queues, String repoKey) {
        Map<String, EventQueue> contextInitializingEventQueueMap = queues.get(repoKey);
        Set<String> localRepoKeySet = localReplicationDescriptorMap.keySet();
        // Uses the same enable test and failure handling as addOrUpdateReplicationQueue, but every
        // enabled target gets a new queue because the repository had none.
        for (String targetUrl : localRepoKeySet) {
            if (isReplicationEnable(localReplicationDescriptorMap, targetUrl)) {
                try {
                    contextInitializingEventQueueMap.put(targetUrl, new EventQueue(localReplicationDescriptorMap.get(targetUrl)));
                } catch (RuntimeException e) {
                    log.debug(
                            "Error while trying to insert eventQueue for repo '{}' and target '{}',can't create new task",
                            repoKey, targetUrl, e);
                    log.warn(
                            "Error while trying to insert eventQueue for repo '{}' and target '{}',can't create new task",
                            repoKey, targetUrl);
                }
            }
        }
    }
}
