// Stand-in for the server core: an executor with one thread, for work that must run in order.
package org.talleto.schedule;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArtifactorySingleThreadExecutor extends ThreadPoolExecutor {

    public ArtifactorySingleThreadExecutor() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "single-thread-executor");
            thread.setDaemon(true);
            return thread;
        });
    }
}
