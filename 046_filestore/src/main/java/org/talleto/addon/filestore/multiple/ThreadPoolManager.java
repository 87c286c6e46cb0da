package org.talleto.addon.filestore.multiple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out executors for the parallel write legs of one binary. Each executor runs as many threads as the
 * redundancy, since every leg reads the same buffer and they must all run at once. Released executors are
 * kept for reuse up to minSpareUploaderExecutor; their idle threads end after uploaderCleanupIdleTime ms.
 */
public class ThreadPoolManager {

    private static final AtomicInteger threadCount = new AtomicInteger();

    final int redundancy;
    private final int minSpareUploaderExecutor;
    private final long uploaderCleanupIdleTime;
    private final Deque<ExecutorService> spares = new ArrayDeque<>();

    public ThreadPoolManager(int redundancy, int minSpareUploaderExecutor, long uploaderCleanupIdleTime) {
        this.redundancy = redundancy;
        this.minSpareUploaderExecutor = minSpareUploaderExecutor;
        this.uploaderCleanupIdleTime = uploaderCleanupIdleTime;
    }

    public int getRedundancy() {
        return redundancy;
    }

    public synchronized ExecutorService acquireExecutor() {
        ExecutorService executor = spares.pollFirst();
        return executor != null ? executor : newExecutor();
    }

    public synchronized void releaseExecutor(ExecutorService executor) {
        if (executor == null) {
            return;
        }
        if (spares.size() < minSpareUploaderExecutor && !executor.isShutdown()) {
            spares.addFirst(executor);
        } else {
            executor.shutdown();
        }
    }

    private ExecutorService newExecutor() {
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "sharding-uploader-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(redundancy, redundancy,
                Math.max(uploaderCleanupIdleTime, 1), TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
        executor.allowCoreThreadTimeOut(uploaderCleanupIdleTime > 0);
        return executor;
    }
}
