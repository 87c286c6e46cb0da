/*
 * Runs one incremental push replication of a repository to one target: it checks the state,
 * records a start time, replays event-log tasks in chunks up to that start time minus an unstable
 * margin, then replays download statistics, remote first and then local. At the end it marks the
 * run ended, shuts down the executor and reports the final job status to the monitoring service.
 * Event tasks are submitted and joined one at a time. All tasks of a stats group are submitted
 * before any is joined. A failure list is shared by every event group of the run: tasks that
 * depend on a listed failure are skipped, and once the list reaches the configured maximum the run
 * stops. Progress is saved through PushReplicationStateManager after each group of up to 100
 * tasks, and a later run resumes from the saved time.
 */
package org.talleto.addon.replication.core.push.incremental;

import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationStrategy;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.BoundedExecutor;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.StatsEventInfo;
import org.talleto.addon.replication.core.StopReplicationException;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.server.TargetServerInfo;
import org.talleto.addon.replication.core.monitoring.ReplicationMonitoringService;
import org.talleto.addon.replication.core.push.ReplicationOperationStatus;
import org.talleto.addon.replication.core.push.ReplicationValidatorHelper;
import org.talleto.addon.replication.core.push.error.ReplicationErrorUtil;
import org.talleto.addon.replication.core.push.incremental.dependency.DependencyResult;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTask;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskErrorInfo;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTasksService;
import org.talleto.addon.replication.core.push.incremental.task.StatsReplicationTask;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategyExecutor;
import org.talleto.addon.replication.core.service.ReplicationErrorsService;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.search.SearchService;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlStatistics;
import org.talleto.aql.util.AqlUtils;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.jalrenor.common.StreamSupportUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance serves one run: execute calls shutdown and awaitTermination on the executor given to
 * the constructor in its finally block.
 */
public class PushReplicationIncremental implements PushReplicationStrategyExecutor {
    private static final Logger log = LoggerFactory.getLogger(PushReplicationIncremental.class);
    /**
     * Group size for both event and stats tasks; progress is saved once per completed group, so a
     * run that stops mid-group resumes from the previous group's saved time.
     */
    private static final int FLUSH_EVERY_CNT_EVENTS = 100;
    /**
     * Push replication context
     */
    private final ReplicationContext<PushReplicationSettings> replicationContext;
    /**
     * Resolved once in the constructor; passed to every event-task fetch, and its instanceUrl and
     * repoKey form the target info used for user-plugin filtering of stats.
     */
    private final TargetServerInfo target;
    private final BasicStatusHolder statusHolder;
    /**
     * Holds the start time, the event and stats progress times and the configuration signature
     * check that this class reads and updates.
     */
    private final PushReplicationStateManager replicationStateManager;
    private final BoundedExecutor executor;
    private final SearchService searchService;
    private final ReplicationTasksService replicationTasksService;
    private final ReplicationErrorsService errorsService;

    @Override
    public String getStrategyName() {
        return this.getClass().getName();
    }

    @Override
    public ReplicationStrategy getStrategy() {
        return ReplicationStrategy.INCREMENTAL;
    }

    /**
     * replicationContext must be assigned before updateContextWithTargetServerInfo runs, because
     * that method reads the settings URL from the field rather than from its parameter.
     */
    public PushReplicationIncremental(ReplicationContext<PushReplicationSettings> replicationContext,
                                      PushReplicationStateManager pushReplicationStateManager, BoundedExecutor executor) {
        this.replicationContext = replicationContext;
        this.searchService = replicationContext.artifactoryContext.getBean(SearchService.class);
        this.replicationTasksService = replicationContext.artifactoryContext.getBean(ReplicationTasksService.class);
        this.errorsService = replicationContext.artifactoryContext.getBean(ReplicationErrorsService.class);
        this.target = updateContextWithTargetServerInfo(replicationContext);
        this.replicationStateManager = pushReplicationStateManager;
        this.statusHolder = replicationContext.statusHolder;
        this.executor = executor;
    }

    /**
     * Sync incremental replication, for a single repository replication to a single remote instance
     */
    @Override
    public void execute() {
        // An invalid state returns before the try block, so no start or end time is recorded, the
        // executor is not shut down and monitoring is not told the job finished.
        if (!isValidReplicationState()) {
            return;
        }
        // Kept only if neither catch clause runs; the StopReplicationException clause comes first,
        // so too many errors gives STOPPED and any other exception gives FAILED.
        JobStatus finalJobStatus = JobStatus.FINISHED;
        try {
            markReplicationStarted();
            replicateEvents();
            replicateStats();
        } catch (StopReplicationException e) {
            statusHolder.error("Stopping replication for '" + replicationContext.settings.getRepoPath() +
                    "' on URL: '" + getContext().settings.getUrl() + "'. " + e.getMessage(), log);
            finalJobStatus = JobStatus.STOPPED;
        } catch (Exception ex) {
            statusHolder.error("Error occurred while performing incremental push replication for '" +
                    replicationContext.settings.getRepoPath() + "': " + ex.getMessage(), ex, log);
            finalJobStatus = JobStatus.FAILED;
        } finally {
            // Order in finally: end time recorded, executor shut down and awaited with no
            // practical time limit, waitTillEmpty called, and only then monitoring told the job
            // finished with the chosen status.
            markReplicationEnded();
            terminateConsumers();
            executor.waitTillEmpty();
            replicationContext.artifactoryContext.beanForType(ReplicationMonitoringService.class).
                    updateReplicationJobIsFinished(replicationContext.settings.getReplicationJobID(), finalJobStatus);
        }
    }

    /**
     * Clamps a negative configured margin to zero, e.g. -500 gives 0 while 3000 stays 3000.
     */
    private long getUnstableMargin() {
        long unstableMargin = replicationContext.settings.eventLogUnstableDurationMillis;
        return unstableMargin < 0 ? 0 : unstableMargin;
    }

    private void terminateConsumers() {
        try {
            statusHolder.debug("Completed applying the actions for the replication of '" +
                    replicationContext.settings.getRepoPath() + "': shutting down the thread pool.", log);
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.warn("Interrupt while terminate", e);
            // Restores the interrupt flag cleared by the caught exception so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void replicateEvents() {
        replicationContext.artifactoryContext.beanForType(ReplicationMonitoringService.class).
                monitorNewReplication(replicationContext.settings);
        long eventsFrom = replicationStateManager.getEventProgress();
        // Upper bound of the event window; e.g. a start time of 1,000,000 ms and a margin of
        // 30,000 give 970,000, so events from the last 30 seconds before the start are left for a
        // later run.
        long eventsTo = replicationStateManager.getStartTime() - getUnstableMargin();
        log.debug("replicate margins: {} - {}", eventsFrom, eventsTo);
        // One list for the whole events phase, shared by every chunk and group, so a failure in an
        // early chunk still blocks dependent tasks and counts toward the stop limit later on.
        List<ReplicationTask> currentReplicationErrors = Lists.newArrayList();
        boolean withErrors = true;
        // replicate all events range by single event-batch size
        Optional<ReplicationTask> lastEvent;
        // Each pass fetches tasks from eventsFrom to eventsTo and moves eventsFrom to the time of
        // the last non-error task; the loop ends when a fetch is empty or holds only error tasks.
        while (eventsFrom <= eventsTo) {
            log.debug("Replicate events from - to: {} - {}", eventsFrom, eventsTo);
            //start dequeuing
            List<ReplicationTask> tasks = replicationTasksService.getReplicationTasks(eventsFrom, eventsTo,
                    replicationContext.settings, replicationContext, target, withErrors);
            // prevent fetching errors for next chunk
            withErrors = false;
            //fetch in batch with flush every 100 events
            log.debug("Events to execute {}", tasks);
            // Lists.partition yields consecutive groups, e.g. 250 tasks become groups of 100, 100
            // and 50, each processed and saved in order.
            List<List<ReplicationTask>> lists = Lists.partition(tasks, FLUSH_EVERY_CNT_EVENTS);
            lists.forEach(replicationTasks -> processGroup(replicationTasks, currentReplicationErrors));
            // checks if there are events that remained unhandled in this batch
            if (tasks.isEmpty()) {
                return;
            }
            // Streams.findLast returns the last matching element in list order; error tasks are
            // filtered out so only a non-error task time can become the next lower bound.
            lastEvent = Streams.findLast(
                    tasks.stream().filter(t -> !t.isErrorEvent())
            );
            // shouldn't update from if no non-error task time is present, for next round
            if (!lastEvent.isPresent()) {
                return;
            } else {
                eventsFrom = lastEvent.get().getTask().getTaskTime();
            }
        }
    }

    /**
     * The local pass calls getStatsEventProgress after the remote pass has called
     * updateStatsProgress through saveStatsProgress.
     */
    private void replicateStats() {
        replicateDownloads(true);
        replicateDownloads(false);
    }

    /**
     * Does nothing unless statistics are included in the replication settings.
     */
    private void replicateDownloads(boolean remote) {
        if (replicationContext.settings.isIncludeStatistics()) {

            int batchLimit = ConstantValues.replicationEventsFetchBatchLimit.getInt();
            long statsEventsSinceTime = replicationStateManager.getStatsEventProgress();
            // Seeded to the limit so the loop runs at least once; it repeats only while a page
            // comes back full, e.g. with a limit of 500 a page of 500 triggers another fetch and a
            // page of 320 ends the loop after processing.
            long statsEventsSize = batchLimit;
            long lastStatsTime = statsEventsSinceTime;
            while (batchLimit == statsEventsSize) {  // there are more chunks to process
                List<StatsReplicationTask> statsEvents = getStatsEvents(replicationContext.settings.getRepoPath(), lastStatsTime, batchLimit, remote);
                statsEventsSize = statsEvents.size();
                if (statsEvents.isEmpty()) {
                    return;
                } else {
                    // The page is sorted by timestamp, so its last element carries the latest
                    // time, which becomes the lower bound of the next fetch.
                    lastStatsTime = statsEvents.get(statsEvents.size() - 1).getTask().getTaskTime();
                }
                // Events sharing the boundary timestamp can be split across pages, so they are
                // removed from this page and all of them are read separately here; e.g. page times
                // 10, 20, 30, 30 keep 10 and 20 and fetch every event at 30. The try closes the
                // search stream.
                try (Stream<StatsReplicationTask> lastTimestampStats = getLastTimestampEvents(replicationContext.settings.getRepoPath(),
                        lastStatsTime, remote)) {
                    // Effectively final copy needed by the filter lambda, since lastStatsTime is
                    // reassigned in the loop.
                    long finalLastStatsTime = lastStatsTime;
                    Stream<StatsReplicationTask> filtered = statsEvents.stream().filter(event -> event.getTask().getTaskTime() < finalLastStatsTime);
                    Stream<StatsReplicationTask> unitedStatsStream = Stream.concat(filtered, lastTimestampStats);
                    // The page events before the boundary come first, followed by all boundary
                    // events; the combined stream is cut into lists of up to 100, each processed
                    // and saved as stats progress.
                    StreamSupportUtils.splitToLists(unitedStatsStream, FLUSH_EVERY_CNT_EVENTS).forEach(this::processStatsGroup);
                }
            }
        }
    }

    /**
     * The same timestamp may be spread in several pages (limit) therefore we split a clean timed set from a set with
     * the boundary values.
     */
    private Stream<StatsReplicationTask> getLastTimestampEvents(RepoPath repoPath, long lastStatsTime, boolean remote) {
        // Each row gets the later of its local and remote download times and passes the same
        // user-plugin filter as page events.
        Stream<AqlStatistics> statsFromService = searchService.getTimestampStatsEvents(repoPath, lastStatsTime, remote);
        return toStatsEventTask(statsFromService
                .map(aqlStat -> new StatsEventInfo(AqlUtils.fromAql((AqlBaseFullRowImpl) aqlStat), getStatTime(aqlStat), ReplicationEventType.STATS_CHANGE)));
    }

    /**
     * verify replication configuration and state remain unchanged
     */
    private boolean isValidReplicationState() {
        // Both checks always run; a validation IOException and a changed configuration signature
        // each make the state invalid and are logged separately.
        boolean valid = true;
        try {
            ReplicationValidatorHelper.validate(replicationContext);
        } catch (IOException e) {
            log.error("Validate error", e);
            valid = false;
        }

        if (replicationStateManager.isSignatureChanged()) {
            log.error("Configuration changed. Should start full tree replication.");
            valid = false;
        }
        return valid;
    }

    private void markReplicationStarted() {
        log.debug("Incremental replication started on URL: '{}'", getContext().settings.getUrl());
        // Must run before replicateEvents, which reads this start time back through getStartTime
        // to set the upper bound of the event window.
        replicationStateManager.markStartTime(System.currentTimeMillis());
    }

    /**
     * Tasks run in order; afterwards progress moves to the time of the last non-error task in the
     * group. The filter looks only at isErrorEvent and not at the outcome, so failed or skipped
     * non-error tasks still advance progress, and a group of only error tasks saves nothing.
     */
    private void processGroup(List<ReplicationTask> replicationTasks, List<ReplicationTask> currentReplicationFailures) {
        replicationTasks.forEach(task -> processTask(task, currentReplicationFailures));
        List<ReplicationTaskInfo> replicationEvents = replicationTasks.stream()
                .filter(replicationTask -> !replicationTask.isErrorEvent())
                .map(ReplicationTask::getTask).collect(Collectors.toList());
        if (!replicationEvents.isEmpty()) {
            ReplicationTaskInfo lastEventSubmitted = replicationEvents.get(replicationEvents.size() - 1);
            saveEventsProgress(lastEventSubmitted);
        }
    }

    /**
     * Each task takes one of three paths: skipped for backoff, skipped for a failed dependency, or
     * submitted and joined; the error limit is checked after every path.
     */
    private void processTask(ReplicationTask task, List<ReplicationTask> currentReplicationFailures) {
        ReplicationTaskInfo taskInfo = task.getTask();
        // A stored error task still inside its backoff delay is skipped but added once to the
        // failure list, so it counts toward the limit and blocks tasks that depend on it.
        if (requiresExponentialBackoffDelay(taskInfo) && currentReplicationFailures.stream()
                .noneMatch(t -> t.getTask().sameTask(taskInfo))) {
            log.debug("Skipping replication retry of error task '{}' due to exponential backoff delay", taskInfo);
            currentReplicationFailures.add(task);
        } else {
            DependencyResult dependencyResult = dependsOnTasks(taskInfo, currentReplicationFailures);
            if (dependencyResult.isDependsOnTask()) {
                handleTaskDependsOnError(task, currentReplicationFailures, taskInfo, dependencyResult);
            } else {
                log.debug("Submitting replication task '{}' ", task);
                // Joining right after submitting makes event tasks run one at a time in fetch
                // order, so a failure is recorded before the next task's dependency check.
                task.submit(executor);
                task.join();
                handleFinishedTasks(currentReplicationFailures, task);
            }
        }
        // Checked after each task, so the run can stop mid-group, before that group's progress is
        // saved.
        stopReplicationIfTooManyErrorsOccurred(currentReplicationFailures);
    }

    private void handleTaskDependsOnError(ReplicationTask task, List<ReplicationTask> currentReplicationFailures,
                                          ReplicationTaskInfo taskInfo, DependencyResult dependencyResult) {
        log.debug("Skipping replication of task '{}' as it depends on previous failure: '{}'", taskInfo,
                dependencyResult.getOtherTask());
        // With no other task there is nothing to record the dependency against, so the task is
        // logged but not added to the failure list.
        if (dependencyResult.getOtherTask() == null) {
            log.error("Failed to perform error dependency check on replication task: '{}', previous task information " +
                    "is missing.", taskInfo);
        } else {
            errorsService.handleDependencyOfError(dependencyResult.getOtherTask(), taskInfo, task.getReplicationKey(),
                    PushReplicationStrategy.INCREMENTAL);
            // sameTask keeps each task in the list at most once, so the error count reflects
            // distinct tasks.
            if (currentReplicationFailures.stream().noneMatch(t -> t.getTask().sameTask(taskInfo))) {
                currentReplicationFailures.add(task);
            }
        }
    }

    /**
     * Throws when the count reaches the configured maximum, e.g. with a maximum of 50 the fiftieth
     * distinct failure stops the run.
     */
    void stopReplicationIfTooManyErrorsOccurred(List<ReplicationTask> currentReplicationFailures) {
        int numOfErrorsDuringCurrentReplication = currentReplicationFailures.size();
        if (numOfErrorsDuringCurrentReplication >= ConstantValues.replicationErrorQueueMaxErrors.getInt()) {
            String message = String.format("%d errors occurred during incremental replication.", numOfErrorsDuringCurrentReplication);
            throw new StopReplicationException(message);
        }
    }

    /**
     * Only stored error tasks can be held back; the delay decision is made against the current
     * time.
     */
    boolean requiresExponentialBackoffDelay(ReplicationTaskInfo taskInfo) {
        if (taskInfo instanceof ReplicationTaskErrorInfo) {
            ReplicationTaskErrorInfo errorTask = (ReplicationTaskErrorInfo) taskInfo;
            return ReplicationErrorUtil.exponentialBackoffDelayRequired(errorTask, System.currentTimeMillis());
        }
        return false;
    }

    /**
     * Checks failures in the order they were added and returns the first one the task depends on;
     * with none it returns a result with no other task and a false flag.
     */
    private DependencyResult dependsOnTasks(ReplicationTaskInfo task, List<ReplicationTask> previouslyFailedTasks) {
        for (ReplicationTask prevTask : previouslyFailedTasks) {
            ReplicationTaskInfo prevTaskInfo = prevTask.getTask();
            DependencyResult dependencyResult = task.dependsOn(prevTaskInfo);
            if (dependencyResult.isDependsOnTask()) {
                return dependencyResult;
            }
        }
        return new DependencyResult(task, null, false);
    }

    /**
     * A stored error task that now succeeds is removed from the error queue by type, path and
     * replication key; a failed removal is only logged. Any unsuccessful task is added to the
     * failure list once.
     */
    private void handleFinishedTasks(List<ReplicationTask> failedTasks, ReplicationTask task) {
        ReplicationOperationStatus status = task.getOperationStatus();
        if (status.isCompletedSuccessfully()) {
            if (log.isDebugEnabled()) { // avoid probe execution
                log.debug("Replication task has completed successfully '{}'", task);
            }
            if (task.isErrorEvent()) {
                ReplicationTaskInfo errorInfo = task.getTask();
                boolean deleted = errorsService.delete(errorInfo.getTaskType(), errorInfo.getTaskPath(), task.getReplicationKey());
                if (!deleted) {
                    log.warn("Failed deleting '{}' error from queue.", task.getTask().getTaskPath().toPath());
                }
            }
        } else {
            log.debug("Failed replicating task '{}' to '{}'", task, getContext().settings.getUrl());
            if (failedTasks.stream().noneMatch(t -> t.getTask().sameTask(task.getTask()))) {
                failedTasks.add(task);
            }
        }
    }

    /**
     * Unlike event tasks, every task in the group is submitted during collect before any is
     * joined, so they may run concurrently. The list must be non-empty, because progress is then
     * saved at the last task's time.
     */
    private void processStatsGroup(@Nonnull List<StatsReplicationTask> tasks) {
        List<StatsReplicationTask> tasksInQueue = tasks.stream()
                .peek(it -> log.debug("Submit stats item {} ", it))
                .peek(it -> it.submit(executor))
                .collect(Collectors.toList());
        tasksInQueue.forEach(it -> {
            it.join();
            if (log.isDebugEnabled()) {
                log.debug("Done stats item {} ", it);
            }
        });

        StatsReplicationTask last = tasks.get(tasks.size() - 1);
        saveStatsProgress(last.getTask());
    }

    /**
     * Reuses the context's target when present, otherwise creates one, and updates it from the
     * settings URL in both cases.
     */
    private TargetServerInfo updateContextWithTargetServerInfo(@Nonnull ReplicationContext<PushReplicationSettings> context) {
        TargetServerInfo target = context.target;
        if (target == null) {
            target = new TargetServerInfo();
        }
        target.modifyBy(replicationContext.settings.getUrl());
        return target;
    }

    /**
     * Converts to replication event task by filtering according to replication context and user plugin info.
     */
    private Stream<StatsReplicationTask> toStatsEventTask(@Nonnull Stream<StatsEventInfo> events) {
        ReplicationTargetInfo targetInfo = new ReplicationTargetInfo(target.instanceUrl, target.repoKey);
        // Events rejected by a user plugin become null in toEventTaskInfo and are dropped here.
        return events.map(item -> toEventTaskInfo(item, targetInfo)).filter(task -> task != null);
    }

    /**
     * Returns a list of stats events, sorted by timestamp.
     */
    private List<StatsReplicationTask> getStatsEvents(@Nonnull RepoPath rootRepoPath, long eventsSinceTime, long limit, boolean remote) {
        // Ascending timestamp order lets replicateDownloads take the last element as the page's
        // latest time.
        Comparator<StatsEventInfo> ahead = Comparator.comparingLong(StatsEventInfo::getTimestamp);
        // The list is fully collected inside the try, so the search stream can be closed before
        // returning.
        try (Stream<AqlStatistics> downloadedSinceEventsStatistics = getStatsFromService(rootRepoPath, eventsSinceTime, limit, remote)) {
            Stream<StatsEventInfo> statsInfo = downloadedSinceEventsStatistics
                    .map(aqlStat -> new StatsEventInfo(AqlUtils.fromAql((AqlBaseFullRowImpl) aqlStat), getStatTime(aqlStat), ReplicationEventType.STATS_CHANGE))
                    .sorted(ahead);
            return toStatsEventTask(statsInfo)
                    .collect(Collectors.toList());
        }
    }

    private Stream<AqlStatistics> getStatsFromService(@Nonnull RepoPath rootRepoPath, long eventsSinceTime, long limit, boolean remote) {
        // Selects remote or local download statistics; both queries take the same start time and
        // limit.
        if (remote) {
            return searchService.getRemoteDownloadedSinceEventsStatistics(rootRepoPath, eventsSinceTime, limit);
        }
        return searchService.getDownloadedSinceEventsStatistics(rootRepoPath, eventsSinceTime, limit);
    }

    /**
     * A missing time counts as 0, e.g. local 1000 with no remote time gives 1000, and 1000 with a
     * remote time of 1500 gives 1500.
     */
    private long getStatTime(AqlStatistics aqlStat) {
        long downloaded = aqlStat.getDownloaded() != null ? aqlStat.getDownloaded().getTime() : 0;
        long remoteDownloaded = aqlStat.getRemoteDownloaded() != null ? aqlStat.getRemoteDownloaded().getTime() : 0;
        return Math.max(downloaded, remoteDownloaded);
    }

    private void markReplicationEnded() {
        long finishedTime = System.currentTimeMillis();
        replicationStateManager.markReplicationEnded(finishedTime, statusHolder);
    }

    private void saveEventsProgress(@Nonnull ReplicationTaskInfo replicationTaskInfo) {
        log.debug("Save progress on {}", replicationTaskInfo);
        replicationStateManager.updateEventsProgress(replicationTaskInfo.getTaskTime());
    }

    private void saveStatsProgress(ReplicationTaskInfo replicationTaskInfo) {
        log.debug("Save stats progress on {}", replicationTaskInfo);
        replicationStateManager.updateStatsProgress(replicationTaskInfo.getTaskTime());
    }

    public ReplicationContext<PushReplicationSettings> getContext() {
        return replicationContext;
    }

    @Nullable
    private StatsReplicationTask toEventTaskInfo(@Nonnull StatsEventInfo statsEventInfo,
                                                 @Nonnull ReplicationTargetInfo targetInfo) {
        // Returns null for events a user plugin does not allow for this target, which tells
        // toStatsEventTask to drop them.
        if (!ReplicationUtils.isAllowedByUserPlugin(statsEventInfo.getRepoPath(), targetInfo, statsEventInfo.getEventType())) {
            return null;
        }
        return new StatsReplicationTask(new ReplicationTaskInfo(statsEventInfo), replicationContext);
    }
}
