/*
 * Builds the incremental push task list for one replication setting and time window. Events are
 * pulled from the events service in batches, and each batch is completed with every event of its
 * last timestamp. Each batch is then narrowed to the configured repository path, the allowed event
 * types, the user plugin check and the end time. When asked, stored errors for the replication key
 * under the same path are added. Error tasks are placed ahead of event tasks in the returned list.
 */
package org.talleto.addon.replication.core.push.incremental.task;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.utils.Lists;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.server.TargetServerInfo;
import org.talleto.addon.replication.core.service.ReplicationErrorsService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.storage.event.EventInfo;
import org.talleto.storage.event.EventType;
import org.talleto.storage.event.EventsService;
import org.talleto.storage.replication.errors.ReplicationErrorInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplicationTasksServiceImpl implements ReplicationTasksService {
    private static final Logger log = LoggerFactory.getLogger(ReplicationTasksServiceImpl.class);

    private EventsService eventsService;
    private ReplicationErrorsService errorsService;

    @Autowired
    public ReplicationTasksServiceImpl(EventsService eventsService, ReplicationErrorsService errorsService) {
        this.eventsService = eventsService;
        this.errorsService = errorsService;
    }

    @Override
    public List<ReplicationTask> getReplicationTasks(long from, long to, PushReplicationSettings settings,
            ReplicationContext<PushReplicationSettings> context, TargetServerInfo targetServerInfo, boolean withErrors) {
        List<EventInfo> replicationEvents = getReplicationEvents(from, to, settings, targetServerInfo);
        // With withErrors false no error lookup is made and only event tasks are returned.
        Stream<ReplicationErrorInfo> replicationErrors = withErrors ?
                getErrorsByReplicationKey(settings) : Stream.empty();

        return mergeReplicationTasks(replicationEvents.stream(), replicationErrors, context);
    }

    List<EventInfo> getReplicationEvents(long from, long to, PushReplicationSettings settings,
            TargetServerInfo targetServerInfo ) {
        RepoPath rootRepoPath = settings.getRepoPath();
        String repoKey = rootRepoPath.getRepoKey();

        log.debug("Searching events for repository: '{}' between '{}' to '{}'.", repoKey, from, to);
        // take the first N valid (for replication) repo paths, excluding paths with a timestamp smaller than from
        //
        // the fetch limit is a soft limit. the actual limit might be exceeded in case of a particular
        // timestamp series which is larger than the limit - in that case all the events of the last
        // timestamp are pulled in a separate query.
        //
        // the returned events will be ordered by timestamp, possibly having some intersection with the previous
        // query limit bound
        int batchLimit = ConstantValues.replicationEventsFetchBatchLimit.getInt();
        // Each round resumes after the last timestamp of the previous batch, whose events were all
        // fetched by the timestamp query.
        long lastTimestamp = from;
        // Collects filtered events across rounds; the loop condition counts only events that
        // passed the filters, so batches that filter down to little keep the loop going.
        List<EventInfo> totalEvents = Lists.newArrayList();
        while (totalEvents.size() < batchLimit) {
            log.debug("Fetching events from eventsService, lastTimeStamp: {}, to: {}, batchLimit: {}, repoKey: {}",
                    lastTimestamp, to, batchLimit, repoKey);
            List<EventInfo> eventsFromService = eventsService.getEventsInterval(lastTimestamp, to, batchLimit, repoKey);
            if (eventsFromService.isEmpty()) {
                return totalEvents;
            }

            // The newest timestamp of this batch both bounds the merge below and becomes the start
            // of the next round.
            lastTimestamp = eventsFromService.get(eventsFromService.size() - 1).getTimestamp();

            // in order to ensure that all the information from  lastTimestamp is available - query the db again
            // for this timestamp
            List<EventInfo> lastTimeStampEvents = eventsService.getEventsByTimestamp(lastTimestamp);
            long finalLastTimestamp = lastTimestamp;
            // Example: with a limit of 4, a batch with timestamps 10, 10, 12, 12 and three events
            // stored at 12 becomes 10, 10, 12, 12, 12, so a batch may grow past the limit.
            eventsFromService = merge(eventsFromService, lastTimeStampEvents, finalLastTimestamp);
            List<EventInfo> filtered = filter(to, settings, targetServerInfo, rootRepoPath, eventsFromService);
            // The filtered part is added whole, even when that pushes the total past batchLimit.
            totalEvents.addAll(filtered);

            // no more events to fetch
            if (eventsFromService.size() < batchLimit) {
                // Reached when the merged batch, counted before filtering, is shorter than the
                // limit, which means the interval is exhausted.
                return totalEvents;
            }
        }


        // Reached once the filtered events reach batchLimit.
        return totalEvents;
    }

    /**
     * Events older than the last timestamp keep their order and the timestamp's full set follows
     * them, so the result stays ordered by timestamp.
     */
    private List<EventInfo> merge(List<EventInfo> eventsFromService, List<EventInfo> lastTimeStampEvents, long finalLastTimestamp) {
        // replace the events of the last timestamp with the full set queried for that timestamp
        eventsFromService = Stream.concat(
                eventsFromService.stream().filter(eventInfo -> eventInfo.getTimestamp() < finalLastTimestamp),
                lastTimeStampEvents.stream()
        ).collect(Collectors.toList());
        return eventsFromService;
    }

    private List<EventInfo> filter(long to, PushReplicationSettings settings, TargetServerInfo targetServerInfo, RepoPath rootRepoPath, List<EventInfo> eventsFromService) {
        // Both the repository key and the path prefix are checked, because the timestamp query
        // takes no repository key and can return events of any repository.
        Stream<EventInfo> result = eventsFromService.stream()
                .filter(event -> rootRepoPath.getRepoKey().equals(event.getRepoPath().getRepoKey())
                        && event.getRepoPath().getPath().startsWith(rootRepoPath.getPath()));

        // Delete events are dropped unless deleting existing items is enabled, and property events
        // are dropped unless properties are included; other types pass through.
        result = filterEventsByTypeIfNeeded(result, settings.isDeleteExisting(), EventType.delete);
        result = filterEventsByTypeIfNeeded(result, settings.isIncludeProperties(), EventType.props);
        result = filterAllowedByUserPlugin(result, targetServerInfo);

        // Applies the exclusive end of the window after all other filters.
        result = result.filter(it -> it.getTimestamp() < to);

        return result.collect(Collectors.toList());
    }

    /**
     * Errors are fetched by replication key only and then narrowed to those whose path lies under
     * the configured root path, so errors for other paths of the same key are not retried in this
     * run.
     */
    private Stream<ReplicationErrorInfo> getErrorsByReplicationKey(PushReplicationSettings settings) {
        String replicationKey = settings.getReplicationKey();
        log.debug("Searching errors for retry for replication key: '{}'", replicationKey);

        List<ReplicationErrorInfo> result = errorsService.getErrorsByReplicationKey(replicationKey);
        return result.stream()
                .filter(errorMatchesCurrentPathPrefix(settings));
    }


    private Predicate<ReplicationErrorInfo> errorMatchesCurrentPathPrefix(PushReplicationSettings settings) {
        return errorInfo -> errorInfo.getTaskPath().toPath().startsWith(settings.getRepoPath().toPath());
    }

    private Stream<EventInfo> filterAllowedByUserPlugin(Stream<EventInfo> result, TargetServerInfo targetServerInfo) {
        // The target is built from the instance URL and repository key, and each event is checked
        // with its own replication event type.
        ReplicationTargetInfo targetInfo = new ReplicationTargetInfo(targetServerInfo.instanceUrl, targetServerInfo.repoKey);
        result = result.filter(it -> ReplicationUtils.isAllowedByUserPlugin(it.getRepoPath(), targetInfo,
                ReplicationUtils.getReplicationEventType(it)));
        return result;
    }

    /**
     * Filtering only happens when the type is excluded; when shouldIncludeType is true the stream
     * is returned unchanged.
     */
    private Stream<EventInfo> filterEventsByTypeIfNeeded(Stream<EventInfo> result, boolean shouldIncludeType, EventType type) {
        if (!shouldIncludeType) {
            result = result.filter(event -> !type.equals(event.getType()));
        }
        return result;
    }

    /**
     * Tasks are created only as the list is collected. Error tasks come first, each wrapped as
     * ReplicationTaskErrorInfo, followed by one task per event in fetch order, and all of them
     * share the same context.
     */
    private List<ReplicationTask> mergeReplicationTasks(
            Stream<EventInfo> events, Stream<ReplicationErrorInfo> errors,
            ReplicationContext<PushReplicationSettings> context) {
        Stream<ReplicationTask> eventTasks = events
                .map(eventInfo -> new ReplicationTask(new ReplicationTaskInfo(eventInfo), context));

        Stream<ReplicationTask> errorTasks = errors
                .map(errorInfo -> new ReplicationTask(new ReplicationTaskErrorInfo(errorInfo), context));

        return Stream.concat(errorTasks, eventTasks).collect(Collectors.toList());
    }
}
