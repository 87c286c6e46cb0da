package org.jalrenor.repomd;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the indexers that work on many packages at once: they run their tasks on the given executor, or on
 * a pool of their own that {@link #close()} shuts down. A given executor stays its owner's to shut down.
 */
public abstract class AbstractConcurrentExecutor implements Closeable {

    private final ExecutorService executorService;
    private final boolean ownExecutor;

    protected AbstractConcurrentExecutor() {
        this(null);
    }

    protected AbstractConcurrentExecutor(ExecutorService executorService) {
        this.ownExecutor = executorService == null;
        this.executorService = ownExecutor ?
                Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors())) : executorService;
    }

    protected ExecutorService getThreadPool() {
        return executorService;
    }

    @Override
    public void close() throws IOException {
        if (ownExecutor) {
            executorService.shutdown();
        }
    }
}
