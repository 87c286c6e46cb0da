package org.talleto.addon.replication.core.push.strategy;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.BoundedExecutor;
import org.talleto.addon.replication.core.ReplicationThreadExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.full.PushReplicationFull;
import org.talleto.addon.replication.core.push.full.TreePushReplication;
import org.talleto.addon.replication.core.push.incremental.PushReplicationIncremental;
import org.talleto.addon.replication.core.push.incremental.PushReplicationStateManager;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.talleto.storage.event.EventsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReplicationStrategySelector {

    private static final Logger log = LoggerFactory.getLogger(PushReplicationStrategySelector.class);
    private final ReplicationContext<PushReplicationSettings> context;

    public PushReplicationStrategySelector(ReplicationContext<PushReplicationSettings> context) {

        this.context = context;
    }

    /**
     * Picks the executor for one run. Loading the state consumes any forced strategy, so a second
     * call can choose differently.
     */
    public PushReplicationStrategyExecutor getReplicationStrategy() {

        EventsService eventsService = context.artifactoryContext.beanForType(EventsService.class);
        NodeEventCursorService cursorService = context.artifactoryContext.beanForType(NodeEventCursorService.class);

        // Built up front because several checks below fall back to full tree replication.
        PushReplicationStrategyExecutor fullTreeStrategy = createTreeFullReplicator();
        PushReplicationStateManager pushReplicationState = PushReplicationStateManager.createAndLoad(context.artifactoryContext, context.settings);
        boolean incrementalReplicationEnabled = ConstantValues.replicationFullUseEventLog.getBoolean();
        boolean eventsServiceEnabled = eventsService.isEnabled();
        // Stays 0 when the events service is off, and 0 counts as "no first event" in
        // checkTimeRequiresFullTree.
        long firstEvent = 0;
        if (eventsServiceEnabled) {
            firstEvent = eventsService.getFirstEventTimestamp();
        }
        boolean fullEventLogForceSuccessfulFullTreeBoolean = ConstantValues.replicationFullEventLogForceSuccessfulFullTree.getBoolean();
        long lastDelete = 0;
        // Without a deletion marker, lastDelete stays 0, and the time check compares the first
        // event with the start time instead.
        NodeEventCursor cursor = cursorService.cursorForOperator("DELETE_MARKER");
        if(cursor != null) {
            lastDelete = cursor.getEventMarker();
        }
        PushStrategy strategy = chooseReplicationStrategy(pushReplicationState, eventsServiceEnabled, firstEvent, incrementalReplicationEnabled, fullEventLogForceSuccessfulFullTreeBoolean, lastDelete);
        // Case difference support replaces only the tree strategy; event replication is never
        // affected.
        if (ConstantValues.replicationSupportPushCaseDifference.getBoolean() && PushStrategy.TREE.equals(strategy)) {
            log.info("Enabling replication case difference support for {}", pushReplicationState.getNameForLog());
            return createTreeFullWithCaseDifferenceReplicator();
        }

        if (PushStrategy.TREE.equals(strategy)) {
            return fullTreeStrategy;
        }

        // Zero progress leaves the event run no position to resume from, so event replication
        // cannot start.
        if (pushReplicationState.getEventProgress() == 0) {
            log.warn("Unexpected no EventProgress - doing full replication");
            return fullTreeStrategy;
        }

        // Stats progress is needed only when statistics are replicated.
        if (context.settings.isIncludeStatistics() && pushReplicationState.getStatsEventProgress() == 0) {
            log.warn("Unexpected no StatsEventProgress - doing full replication");
            return fullTreeStrategy;
        }
        BoundedExecutor executor = createExecutor();
        return new PushReplicationIncremental(context, pushReplicationState, executor);
    }

    /**
     * The millisecond timestamp tells apart thread names from executors created in different runs.
     * The queue size bounds pending consumer work.
     */
    private BoundedExecutor createExecutor() {
        return new BoundedExecutor(new ReplicationThreadExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("replication-consumer-" + System.currentTimeMillis() + "-%s")
                        .build()),
                ConstantValues.replicationConsumerQueueSize.getInt());
    }

    /**
     * The status override is applied after the calculation, so it also overrides a forced EVENT.
     * The forced strategy is read and reset even when the override wins.
     */
    public static PushStrategy chooseReplicationStrategy(PushReplicationStateManager localReplicationState, boolean eventsServiceEnabled, long firstEventInEventLog, boolean incrementalReplicationEnabled, boolean fullEventLogForceSuccessfulFullTreeBoolean, long lastDelete) {
        PushStrategy forcedStrategy = localReplicationState.getAndResetForcedStrategy();
        long startTime = localReplicationState.getStartTime();
        long lastFinished = localReplicationState.getFinished();
        boolean signatureChanged = localReplicationState.isSignatureChanged();
        PushStrategy chosenStrategy = calculateReplicationStrategy(eventsServiceEnabled, firstEventInEventLog, incrementalReplicationEnabled, signatureChanged, forcedStrategy, startTime, lastFinished, localReplicationState.getNameForLog(), lastDelete);
        if (fullEventLogForceSuccessfulFullTreeBoolean && !localReplicationState.isStatusOK()) {
            return PushStrategy.TREE;
        } else {
            return chosenStrategy;
        }
    }

    /**
     * Calculate the ReplicationStrategy
     *
     * @param eventsServiceEnabled          Is the system using the nodes event service
     * @param firstEventInEventLog          Timestamp of the first node event in the database
     * @param incrementalReplicationEnabled Is the system enabled for incremental replication
     * @param signatureChanged              Whether a signature change was detected
     * @param forcedStrategy                Is a specific replication strategy requested
     * @param startTime                     LocalRepository start time
     * @param lastFinished                  Last time this (local or remote) repo was finished
     * @param prefix                        Prefix for output messages to identify this repo replication
     * @param lastDeleted                   Timestamp of the latest deletion event
     * @return A replication strategy to be used
     */
    public static PushStrategy calculateReplicationStrategy(boolean eventsServiceEnabled, long firstEventInEventLog, boolean incrementalReplicationEnabled, boolean signatureChanged, PushStrategy forcedStrategy, long startTime, long lastFinished, String prefix, long lastDeleted) {
        // A forced TREE wins over every other check. AUTO or null falls through to the configured
        // behaviour.
        if (PushStrategy.TREE.equals(forcedStrategy)) {
            log.info("Source {} Request force Strategy {}", prefix, forcedStrategy);
            return forcedStrategy;
        }
        // A forced EVENT only bypasses the configuration flag. The service, signature and time
        // checks below still apply.
        boolean shouldDoIncrementalReplication = incrementalReplicationEnabled || PushStrategy.EVENT.equals(forcedStrategy);
        if (!shouldDoIncrementalReplication) {
            log.info("Source {} Using full tree push replication. {} is false.", prefix, ConstantValues.replicationFullUseEventLog.getPropertyName());
            return PushStrategy.TREE;
        }
        if (!eventsServiceEnabled) {
            log.error("Source {} Event service not enabled. " +
                            "Please set artifactory system property {} to true. ",
                    prefix, ConstantValues.nodeEventsEnabled.getPropertyName());
            return PushStrategy.TREE;
        }
        if (signatureChanged) {
            log.info("Source {} Signature change detected.", prefix);
            return PushStrategy.TREE;
        }
        if (checkTimeRequiresFullTree(startTime, firstEventInEventLog, lastFinished, prefix, lastDeleted)) {
            log.info("Source {} Starttime check failed  start {} first event {} lastFinished {}.", prefix, startTime, firstEventInEventLog, lastFinished);
            return PushStrategy.TREE;
        }
        log.info("Source {} Using Event push replication.", prefix);
        return PushStrategy.EVENT;
    }

    /**
     * CheckTime requires full tree if:
     * -- No first event
     * -- lastFinished is not set (never done a successful replication since the start time was stored)
     * -- The last deletion event is after startTime, or, without a deletion event, the first event is not before startTime
     * -- startTime is not before lastFinished
     *
     * @param startTime         LocalRepository start time
     * @param firstEvent        Timestamp of the first node event in the database
     * @param lastFinished      Last time this (local or remote) repo was finished
     * @param prefix            Prefix for output messages to identify this repo replication
     * @param lastDeletionEvent Timestamp of the latest deletion event
     * @return Whether a full tree replication is required
     */
    public static boolean checkTimeRequiresFullTree(long startTime, long firstEvent, long lastFinished, String prefix, long lastDeletionEvent) {

        // This does not return by itself. With startTime 0, a positive deletion marker, or without
        // one the positive first event, counts as later, so a full tree run still follows.
        if (startTime <= 0) {
            log.info("Source {} No start time ({}).", prefix, startTime);
        }
        if (firstEvent <= 0) {
            log.info("Source {} No first event ({}).", prefix, firstEvent);
            return true;
        }
        if (lastFinished <= 0) {
            log.info("Source {} No replication last finished ({}).", prefix, lastFinished);
            return true; // Never done a successful replication since the start time was stored
        }
        // When a deletion marker exists it replaces the first-event check. For example, start
        // 1000, delete 900, finished 1500 gives event replication; delete 1100 gives full tree.
        if (lastDeletionEvent != 0) {
            if (lastDeletionEvent > startTime) {
                log.info("Source {} Last deleted event too late, ({}) after start time ({}).", prefix, lastDeletionEvent, startTime);
                return true; // Always do a full replication if the last deleted event was after the startTime
            }
        } else if (firstEvent >= startTime) {
            log.info("Source {} First event too late, ({}) after start time ({}).", prefix, firstEvent, startTime);
            return true; // First event was not before the startTime
        }
        // Equality also counts as concurrent. Start 1500 with finished 1500 forces a full tree
        // run.
        if (startTime >= lastFinished) {
            log.info("Source {} Start time after last finished, (concurrency detected  {} >= {}).", prefix, startTime, lastFinished);
            return true; // Concurrent replication detected
        }
        return false;
    }

    private PushReplicationStrategyExecutor createTreeFullReplicator() {
        return new PushReplicationFull(context);
    }

    private PushReplicationStrategyExecutor createTreeFullWithCaseDifferenceReplicator() {
        return new TreePushReplication(context);
    }
}
