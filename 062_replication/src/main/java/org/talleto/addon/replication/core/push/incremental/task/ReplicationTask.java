/*
 * Wraps one incremental push replication item so it can run on an executor and be awaited. The
 * constructor builds a push operation context for the task path with the INCREMENTAL strategy. It
 * hands that context, the task info and the replication context to ReplicationUtils.operation,
 * which yields the runnable. The operation status is later read back from that same context.
 * Callers call submit before join, because join waits on the future that submit stores.
 */
package org.talleto.addon.replication.core.push.incremental.task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.ReplicationRunnable;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.ReplicationOperationStatus;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a replication task relevant data for controlling and aggregating the replication process.
 */
public class ReplicationTask {
    private static final Logger log = LoggerFactory.getLogger(ReplicationTask.class);

    private PushOperationContext operationContext;

    private ReplicationContext<PushReplicationSettings> replicationContext;

    private ReplicationTaskInfo taskInfo;

    private final ReplicationRunnable work;

    /**
     * Set only by submit; join relies on it, so submit must run before join.
     */
    private CompletableFuture<ReplicationTaskInfo> completableFuture;

    public ReplicationTask(ReplicationTaskInfo taskInfo, ReplicationContext<PushReplicationSettings> context) {
        this.taskInfo = taskInfo;
        this.operationContext = new PushOperationContext(taskInfo, taskInfo.getTaskPath(),
                PushReplicationStrategy.INCREMENTAL);
        this.replicationContext = context;
        this.work = ReplicationUtils.operation(taskInfo, context, operationContext);
    }

    /**
     * Runs the work on the calling thread and returns the same task info instance, which becomes
     * the future's value when run through submit.
     */
    public ReplicationTaskInfo execute() {
        this.work.run();
        return this.taskInfo;
    }

    /**
     * Returns this so submit and join can be chained; each call replaces the stored future.
     */
    public ReplicationTask submit(Executor executor) {
        this.completableFuture = CompletableFuture.supplyAsync(this::execute, executor);
        return this;
    }

    /**
     * Blocks until the submitted work ends; failures are logged with the task info and rethrown
     * unchanged, so callers see the exception instead of a silent return.
     */
    public void join() {
        try {
            this.completableFuture.join();
        } catch (CompletionException ex) {
            log.error("Failed complete push replication {} ", taskInfo, ex);
            // if the task completed in error - we must re-throw the exception to identify failure
            throw ex;
        } catch (CancellationException ex) {
            // if the task was cancelled - we should re-throw
            log.warn("Unexpected cancellation  {} ", taskInfo, ex);
            throw ex;
        }
    }

    /**
     * Reflects whatever the runnable recorded in the operation context it was built with.
     */
    public ReplicationOperationStatus getOperationStatus() {
        return operationContext.getOperationStatus();
    }

    public String getReplicationKey() {
        return replicationContext.settings.getReplicationKey();
    }

    @Override
    public String toString() {
        return taskInfo.toString();
    }

    public boolean isErrorEvent() {
        return taskInfo.isErrorTask();
    }

    public ReplicationTaskInfo getTask() {
        return taskInfo;
    }
}
