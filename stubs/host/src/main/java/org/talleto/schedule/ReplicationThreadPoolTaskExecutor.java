// Stand-in for the server core: the executor of replication work, a cached thread pool of its own.
package org.talleto.schedule;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ReplicationThreadPoolTaskExecutor implements TaskExecutor {

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "replication-executor");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task with the caller's application context and home bound to the pool thread.
     */
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(CachedThreadPoolTaskExecutor.withCallersContext(task));
    }

    @PreDestroy
    public void destroy() {
        executor.shutdown();
    }
}
