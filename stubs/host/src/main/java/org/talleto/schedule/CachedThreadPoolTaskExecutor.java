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
     * Runs the task with the caller's application context and home bound to the pool thread (two nodes may run in
     * one process).
     */
    public <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task) {
        return executor.submit(withCallersContext(task));
    }

    /**
     * As submit of a task with a result, for a task without one.
     */
    public java.util.concurrent.Future<?> submit(Runnable task) {
        return submit(Executors.callable(task));
    }

    static <T> java.util.concurrent.Callable<T> withCallersContext(java.util.concurrent.Callable<T> task) {
        org.talleto.api.context.ArtifactoryContext context = org.talleto.api.context.ContextHelper.get();
        org.talleto.common.ArtifactoryHome home = org.talleto.common.ArtifactoryHome.isBound()
                ? org.talleto.common.ArtifactoryHome.get() : null;
        return () -> {
            org.talleto.api.context.ArtifactoryContextThreadBinder.bind(context);
            if (home != null) {
                org.talleto.common.ArtifactoryHome.bindThread(home);
            }
            try {
                return task.call();
            } finally {
                org.talleto.api.context.ArtifactoryContextThreadBinder.unbind();
                org.talleto.common.ArtifactoryHome.unbind();
            }
        };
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
