/*
 * Daemon thread that wakes every dispatcher interval and reads the full map of pending actions
 * from the provider's storage. It submits one EventualDownstreamWorker per checksum to a
 * fixed-size pool. checksumsInProgress maps each submitted checksum to its future. Finished
 * futures are dropped at the start of each round, so a checksum is resubmitted only after its
 * previous worker completes. shutdown interrupts the thread, which leaves the loop and stops the
 * pool.
 */
package org.talleto.addon.filestore.eventual.cluster;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventualDispatcher extends Thread {

    private static final Logger log = LoggerFactory.getLogger(EventualDispatcher.class);

    private boolean interrupted = false;
    private final EventualClusterBinaryProvider eventualProvider;
    private final ExecutorService executor;
    private final Map<String, Future<EventualDownstreamWorker.ActionResult>> checksumsInProgress = new HashMap<>();

    EventualDispatcher(EventualClusterBinaryProvider provider) {
        setDaemon(true);
        setName(provider.getId() + "-dispatcher");
        this.eventualProvider = provider;
        int numOfWorkerThreads = this.eventualProvider.getConfig().getMaxWorkers();
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(provider.getId() + "-worker-%s").build();
        // Core and maximum sizes are both maxWorkers, so with the unbounded queue at most that
        // many workers run and extra tasks wait.
        this.executor = new ThreadPoolExecutor(numOfWorkerThreads, numOfWorkerThreads, 5L, TimeUnit.MINUTES, new LinkedBlockingQueue(), threadFactory);
    }

    @Override
    public void run() {
        while (!interrupted) {
            try {
                sleep(eventualProvider.getConfig().getDispatcherInterval());
            } catch (InterruptedException e) {
                // An interrupt during sleep is the stop signal; an interrupt arriving while work
                // is dispatched is noticed when the next sleep throws.
                interrupted = true;
            }
            if (!interrupted) {
                try {
                    fetchAndDispatchWork();
                } catch (RuntimeException e) {
                    log.error("{} failed to fetch and dispatch work", this.getName(), e);
                }
            }
        }
        log.debug("{} shutting down", this.getName());
        // shutdownNow interrupts running workers and discards queued ones.
        executor.shutdownNow();
    }

    public void shutdown() {
        log.trace("{} signaled to stop", this.getName());
        interrupt();
    }

    @VisibleForTesting
    void fetchAndDispatchWork() {
        updateInProgressMap();
        Map<String, ChecksumActions> actions = fetchWork();
        if (!actions.isEmpty()) {
            dispatchWork(actions);
        }
    }

    private void dispatchWork(Map<String, ChecksumActions> pendingActions) {
        log.debug("{} detected {} actions to perform", this.getName(), pendingActions.size());
        Set<ChecksumActions> newActions = pickNewActionsOnly(pendingActions);
        log.trace("{} detected {} new actions to perform", this.getName(), newActions.size());
        log.trace("{} new actions: {}", this.getName(), newActions);

        log.debug("{} submitting {} tasks. concurrency level: {}", getName(), newActions.size(), eventualProvider.getConfig().getMaxWorkers());
        for (ChecksumActions actions : newActions) {
            Future<EventualDownstreamWorker.ActionResult> future = executor.submit(new EventualDownstreamWorker(actions, eventualProvider));
            // The stored future keeps this checksum out of later rounds until isDone turns true,
            // whatever the worker returns.
            checksumsInProgress.put(actions.getSha1(), future);
        }
    }

    private Map<String, ChecksumActions> fetchWork() {
        return eventualProvider.getStorage().getActionsMap();
    }

    private void updateInProgressMap() {
        if (!checksumsInProgress.isEmpty()) {
            // Completed, failed and cancelled futures all count as done, so their checksums become
            // eligible again.
            checksumsInProgress.entrySet().removeIf(entry -> entry.getValue().isDone());
        }
    }

    private Set<ChecksumActions> pickNewActionsOnly(Map<String, ChecksumActions> actions) {
        return actions.entrySet().stream()
                .filter(action -> !checksumsInProgress.containsKey(action.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
    }


}
