/*
 * Collects the replication events raised during one storage transaction and hands them to the
 * replication service once the transaction commits. push adds each event to the list, drops
 * repeated property changes for the same path, and can also offer the event for remote pull
 * replication right away. On commit the list is reordered per repo path. Each event is then
 * offered for local replication unless its repo can't be resolved or its path is locally
 * generated.
 */
package org.talleto.addon.replication.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.MutablePair;
import org.talleto.addon.replication.core.push.event.PushReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.cache.expirable.CacheExpiry;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.tx.SessionResourceAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventReplicationSessionResource extends SessionResourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(EventReplicationSessionResource.class);

    private List<PushReplicationEventQueueItem> events = new ArrayList<>();

    @Override
    public void afterCompletion(boolean commit) {
        // Only a committed transaction offers its events for local replication; on rollback the
        // collected list is never offered here.
        if (commit) {
            offerValidLocalReplicationEvents();
        }
    }

    private void offerValidLocalReplicationEvents() {
        InternalArtifactoryContext internalArtifactoryContext = InternalContextHelper.get();
        final InternalReplicationService replicationService =
                internalArtifactoryContext.beanForType(InternalReplicationService.class);
        final InternalRepositoryService internalRepositoryService =
                internalArtifactoryContext.beanForType(InternalRepositoryService.class);
        final CacheExpiry cacheExpiry = internalArtifactoryContext.beanForType(CacheExpiry.class);

        // The reordered list replaces the field, so deploys and deletes on each path reach the
        // service in dependency order.
        events = reorderEvents(events);
        events.forEach(event -> {
            RepoPath repoPath = event.context().getRepoPath();
            RepoDescriptor descriptor = internalRepositoryService.localOrCachedRepoDescriptorByKey(repoPath.getRepoKey());
            // A repo key that resolves to no local or cached repo is logged and skipped, and the
            // rest of the batch still goes out.
            if (descriptor == null) {
                log.warn("event skipped due to null descriptor {}", event);
            } else {
                boolean localGenerated =
                        cacheExpiry.isLocalGenerated(descriptor.getType(), descriptor.getKey(), repoPath.getPath());
                log.trace("Replication candidate '{}' is local generated: {}", repoPath, localGenerated);
                // Paths the cache expiry reports as locally generated for this repo type and key
                // are not replicated.
                if (!localGenerated) {
                    replicationService.offerLocalReplicationEvent(event);
                }
            }
        });
    }

    public void push(PushReplicationEventQueueItem event, boolean eventReplicationEnabled,
            boolean remoteEventPullReplicationEnabled) {
        // With event replication on, a new property change is dropped when a property-change event
        // for the same repo path is already held, so repeated edits in one transaction leave one
        // event.
        if (eventReplicationEnabled &&
                ReplicationEventType.PROPERTY_CHANGE == event.getEventType()) {
            for (PushReplicationEventQueueItem existingEvents : events) {
                if (isRelatedProperty(event, existingEvents)) {
                    return;
                }
            }
        }

        events.add(event);

        // The remote offer happens at push time, before the transaction outcome is known, and only
        // for events that passed the duplicate check above.
        if (remoteEventPullReplicationEnabled) {
            InternalReplicationService replicationService = ContextHelper.get().beanForType(InternalReplicationService.class);
            replicationService.offerRemoteReplicationEvent(event);
        }
    }

    /**
     * We want to introduce a new order which contains the events correlations. For instance we want to send :
     * DEPLOY 1 DELETE 1 DEPLOY 2 and not DEPLOY 2 DELETE 1 DEPLOY 1
     */
    static List<PushReplicationEventQueueItem> reorderEvents(List<PushReplicationEventQueueItem> events) {
        // Keyed by repo path id; each pair holds that path's events and the index where the next
        // deploy is inserted.
        HashMap<String, MutablePair<List<PushReplicationEventQueueItem>, Integer>> bucketMap = new HashMap<>();

        events.forEach(event -> {
            String repoPathId = event.context().getRepoPath().getId();
            if (bucketMap.containsKey(repoPathId)) {
                appendByRelation(bucketMap.get(repoPathId), event);
            } else {
                bucketMap.put(repoPathId, MutablePair.of(new ArrayList<>(), 0));
                appendByRelation(bucketMap.get(repoPathId), event);
            }
        });

        // Buckets are concatenated in HashMap iteration order, so events for different paths may
        // not keep their original relative order.
        return interleave(bucketMap, events);
    }

    private static List<PushReplicationEventQueueItem> interleave(
            HashMap<String, MutablePair<List<PushReplicationEventQueueItem>, Integer>> bucketMap, List<PushReplicationEventQueueItem> events) {
        Optional<List<PushReplicationEventQueueItem>> finalEvents = bucketMap.values().stream()
                .map(MutablePair::getLeft)
                .reduce((bucket1, bucket2) -> Stream.concat(bucket1.stream(), bucket2.stream()).collect(Collectors.toList()));

        // The map is empty only when there were no events, and then the input list comes back
        // unchanged.
        return finalEvents.orElse(events);
    }

    private static void appendByRelation(MutablePair<List<PushReplicationEventQueueItem>, Integer> bucketIndexPair,
            PushReplicationEventQueueItem event) {
        List<PushReplicationEventQueueItem> subQueue = bucketIndexPair.getLeft();
        Integer lastIndexOfDeploy = bucketIndexPair.getRight();

        // Example for one path, starting from an empty list with index 0: PROPERTY_CHANGE P gives
        // [P]; DEPLOY D1 goes in at 0, giving [D1,P] and index 1; DELETE X gives [D1,P,X] and
        // index 3; DEPLOY D2 gives [D1,P,X,D2]. Deploys move ahead of later non-delete events but
        // never before a delete.
        if (event.getEventType() == ReplicationEventType.DEPLOY) {
            subQueue.add(lastIndexOfDeploy, event);
            bucketIndexPair.setRight(++lastIndexOfDeploy);
        } else if (event.getEventType() == ReplicationEventType.DELETE) {
            subQueue.add(event);
            // The list was just appended to, so the index becomes its size and the next deploy
            // lands after this delete.
            lastIndexOfDeploy = !subQueue.isEmpty() ? subQueue.size() : 0;
            bucketIndexPair.setRight(lastIndexOfDeploy);
        } else {
            subQueue.add(event);
        }
    }

    private boolean isRelatedProperty(PushReplicationEventQueueItem deployEvent,
            PushReplicationEventQueueItem currentEvent) {
        RepoPath currentRepoPath = currentEvent.context().repoPath;
        RepoPath deployRepoPath = deployEvent.context().repoPath;
        ReplicationEventType currentType = currentEvent.getEventType();
        return ReplicationEventType.PROPERTY_CHANGE == currentType && currentRepoPath.equals(deployRepoPath);
    }
}
