// Stand-in for the server core: its shared task executor, a cached thread pool.
package org.talleto.schedule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

// the binary store goes down after the work that stores through it
@org.springframework.context.annotation.DependsOn("binaryServiceImpl")
@Component
public class CachedThreadPoolTaskExecutor implements TaskExecutor {

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "task-executor");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Takes no more tasks, and lets those that run finish (10 seconds at most), as the core's executor does when it
     * stops.
     */
    @PreDestroy
    public void destroy() {
        executor.shutdown();
        try {
            executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
