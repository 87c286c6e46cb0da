// Stand-in for the server core: an ExecutorService over a task executor (shutting it down is left to its owner).
package org.talleto.schedule;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.core.task.TaskExecutor;

public class DummyExecutorService extends AbstractExecutorService {

    private final TaskExecutor taskExecutor;
    private volatile boolean shutdown;

    public DummyExecutorService(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void execute(Runnable command) {
        taskExecutor.execute(command);
    }

    /**
     * Only sets the flag: execute still passes tasks on, and awaitTermination returns at once,
     * unlike ExecutorService's contract.
     */
    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return shutdown;
    }
}
