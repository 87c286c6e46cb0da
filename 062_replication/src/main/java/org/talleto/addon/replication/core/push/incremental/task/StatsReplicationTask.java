/*
 * Runs one incremental push item the same way ReplicationTask does, but contains its failures. The
 * constructor builds an INCREMENTAL push operation context for the task path and obtains the
 * runnable from ReplicationUtils.operation. submit starts the runnable on the given executor and
 * join waits for it. Unlike ReplicationTask, join never rethrows, so awaiting a failed or
 * cancelled task returns normally and the caller can go on awaiting others.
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

public class StatsReplicationTask {
    private static final Logger log = LoggerFactory.getLogger(StatsReplicationTask.class);

    private final PushOperationContext operationContext;

    private ReplicationTaskInfo taskInfo;

    private final ReplicationRunnable work;

    private CompletableFuture<StatsReplicationTask> completableFuture;

    public StatsReplicationTask(ReplicationTaskInfo taskInfo, ReplicationContext<PushReplicationSettings> context) {
        this.taskInfo = taskInfo;
        // No future exists until submit is called, so join before then returns without waiting.
        this.completableFuture = null;
        this.operationContext = new PushOperationContext(taskInfo, taskInfo.getTaskPath(), PushReplicationStrategy.INCREMENTAL);
        this.work = ReplicationUtils.operation(taskInfo, context, operationContext);
    }

    /**
     * Runs the work on the calling thread and returns this, so the future's value is the task
     * itself.
     */
    public StatsReplicationTask execute() {
        this.work.run();
        return this;
    }

    public StatsReplicationTask submit(Executor executor) {
        this.completableFuture = CompletableFuture.supplyAsync(this::execute, executor);
        return this;
    }

    /**
     * Completion errors and cancellations are logged at debug level and swallowed, so callers
     * learn nothing of a failure from this method.
     */
    public void join() {
        if (completableFuture == null) {
            log.error("Unexpected null completableFuture {}", taskInfo);
            return;
        }
        try {
            this.completableFuture.join();
        } catch (CompletionException ex) {
            log.debug("Failed complete push replication {} ", taskInfo, ex);
        } catch (CancellationException ex) {
            log.debug("Unexpected cancellation  {} ", taskInfo, ex);
        }
    }

    /**
     * Read from the operation context the runnable was built with, so it reflects what the work
     * recorded there.
     */
    public ReplicationOperationStatus getOperationStatus() {
        return operationContext.getOperationStatus();
    }

    public ReplicationTaskInfo getTask() {
        return taskInfo;
    }
}
