// Stand-in for the server core: its shared task executor, a cached thread pool.
package org.talleto.schedule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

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

    @PreDestroy
    public void destroy() {
        executor.shutdown();
    }
}
