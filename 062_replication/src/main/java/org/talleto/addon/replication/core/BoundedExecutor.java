package org.talleto.addon.replication.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.talleto.util.ExceptionUtils;

/**
 * BoundExecutor limits the number of parallel Tasks in the wrapped executor,
 * blocking the submitter until a slot becomes free.
 */
public class BoundedExecutor implements Executor {
    /** The wrapped executer. */
    private final ExecutorService exec;

    /** Controls access to the backing queue. */
    private final Semaphore semaphore;

    /**
     * Equals the semaphore's initial permit count; waitTillEmpty relies on this to detect that
     * nothing is pending or running.
     */
    private final int bound;

    /**
     * Creates a new <tt>BoundedExecutor</tt> with the given exec and bound.
     *
     * @param exec  the underlying executor.
     * @param bound the maximum number of concurrent tasks allowed
     */
    public BoundedExecutor(ExecutorService exec, int bound) {
        this.exec = exec;
        this.semaphore = new Semaphore(bound);
        this.bound = bound;
    }

    /**
     * Submits a task to this executor.
     *
     * @param command the task to submit.
     * @throws InterruptedException       if interrupted while waiting for a free slot.
     * @throws RejectedExecutionException if not accepted.
     */
    public void submit(final Runnable command) throws InterruptedException,
            RejectedExecutionException {
        // A slot is taken before handing off and returned only when the task ends, so queued plus
        // running tasks never exceed bound. With bound 0 this blocks forever.
        semaphore.acquire();
        try {
            exec.execute(() -> {
                try {
                    command.run();
                } finally {
                    semaphore.release();
                }
            });
        } catch (RejectedExecutionException | StopReplicationException e) {
            // Returns the slot when the task never got queued; otherwise the permit would leak and
            // waitTillEmpty would never return.
            semaphore.release();
            throw e;
        }
    }

    /**
     * Returns only when there are no more running or pending tasks */
    public void waitTillEmpty() {
        // Polls every 100 ms until all permits are back, meaning no task is pending or running.
        while (semaphore.availablePermits() != bound) {
            synchronized (this) {
                try {
                    this.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void shutdown() {
        exec.shutdown();
    }

    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        exec.awaitTermination(timeout, unit);
    }

    /**
     * Executor.execute cannot throw checked exceptions, so an interrupt while waiting for a slot
     * restores the interrupt flag and is rethrown unchecked.
     */
    @Override
    public void execute(Runnable command) {
        try {
            submit(command);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionUtils.toRuntimeException(e);
        }
    }
}
