/*
 * Dispatches queued work from the eventual persistence provider to a thread pool. A dispatcher
 * loop runs on a pool thread while running is true. It scans the add provider's binaries directory
 * and then the delete provider's, and submits one add or delete task per file that has no task in
 * flight. Tasks call removeTask when they end, so files still on disk are resubmitted on later
 * scans. start and stop switch the loop, and the context callbacks drive them: contextDestroyed
 * shuts the pool down before stop waits on it.
 */
package org.talleto.addon.filestore.eventual.task;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.filestore.eventual.EventuallyPersistedBinaryProvider;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;
import org.jalrenor.storage.common.ConflictsGuard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventuallyPersisterTasksManager implements Runnable, ContextListener {

    private static final Logger log = LoggerFactory.getLogger(EventuallyPersisterTasksManager.class);

    private final EventuallyPersistedBinaryProvider eventuallyPersisted;
    private final Map<String, EventuallyPersistedTask> runningTasks;
    private final ThreadPoolExecutor executor;
    private volatile boolean running;
    private boolean active;


    public EventuallyPersisterTasksManager(EventuallyPersistedBinaryProvider eventuallyPersisted) {
        this.eventuallyPersisted = eventuallyPersisted;
        // Holds the in-flight tasks keyed by file name (the sha1), which stops the same file from
        // being submitted twice while a task for it is queued or running.
        runningTasks = new ConcurrentHashMap<>(eventuallyPersisted.getNumberOfThreads());
        BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<>(eventuallyPersisted.getQueueSize());
        // With the bounded queue full and all pool threads busy, CallerRunsPolicy runs the task on
        // the submitting thread, here the dispatcher itself. That slows scanning rather than
        // rejecting work.
        RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.CallerRunsPolicy();
        // The core size is 5 and the maximum comes from the provider's thread count. Idle threads
        // above core are released after 5 minutes. The dispatcher loop also occupies one pool
        // thread.
        this.executor = new ThreadPoolExecutor(5, eventuallyPersisted.getNumberOfThreads(), 5, TimeUnit.MINUTES, blockingQueue, rejectedHandler);

    }

    @Override
    public void run() {

        // The loop ends only once stop sets running to false; an exception in one pass is logged
        // and the loop continues.
        while (running) {
            try {
                // On the first pass active is false, so the loop waits the provider's configured
                // initial wait time before any scan. After that it scans on every pass.
                if (active) {
                    List<FileProviderStrategy> providers = Lists.newArrayList();
                    providers.add(eventuallyPersisted.getAddFileProvider());
                    // Add files are dispatched before delete markers within each pass.
                    providers.add(eventuallyPersisted.getDeleteFileProvider());

                    for (FileProviderStrategy provider : providers) {
                        handleProvider(provider);
                    }
                } else if (!active) {
                    sleep(eventuallyPersisted.getWaitForHazelcastTime());
                    active = true;
                }
                // Pauses between passes by the dispatcher interval in milliseconds.
                sleep(eventuallyPersisted.getDispatcherInterval());
            } catch (Exception e) {
                log.error("Failed to load eventually persisted files from '{}' and '{}", eventuallyPersisted.getAddFileProvider().toString(), eventuallyPersisted.getDeleteFileProvider().toString(), e);
            }
        }
    }

    public void start() {
        if (!running) {
            running = true;
            log.info("Starting eventual task persister for " + eventuallyPersisted.getId());
            // Clearing the map drops entries left from an earlier run that would otherwise block
            // resubmission of those files.
            this.runningTasks.clear();
            // The dispatcher runs on the same executor as the tasks it submits.
            executor.submit(this);
        } else {
            // The exception is passed only so the log records the stack of the repeated start
            // call.
            log.debug("Eventual task persister already started for " + eventuallyPersisted.getId(), new Exception("Remove double start call"));
        }
    }

    public void stop() {
        if (!running) {
            log.debug("Stopping eventual task persister for {}", eventuallyPersisted.getId(), new Exception("Eventual Binary provider stopped while not running!"));
        } else {
            log.info("Stopping eventual task persister for {}", eventuallyPersisted.getId());
        }
        // Clearing the volatile flag makes the loop, the scan methods and sleep return at their
        // next check.
        running = false;
        try {
            ConflictsGuard<String> conflictsGuard = getExecutionGuard();
            // Every key the guard reports is force-unlocked, so locks held by tasks still running
            // are released too.
            for (String lock : conflictsGuard.keySet()) {
                try {
                    conflictsGuard.forceUnlock(lock);
                } catch (Exception e) {
                    log.debug("Error unlocking the persister lock map", e);
                    log.info("Locks {} already released", lock);
                }
            }
            // awaitTermination returns before the timeout only after the executor has been shut
            // down, which contextDestroyed does before calling stop.
            executor.awaitTermination(eventuallyPersisted.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("Interrupted on stop of the persister thread", e);
        } finally {
            runningTasks.clear();
        }
    }

    private void handleProvider(FileProviderStrategy provider) {
        if (!running) {
            return;
        }
        // Binaries sit two levels down, as root/folder/file. Plain files directly under the root
        // are not dispatched, because listFiles on a file returns null.
        File root = provider.getBinariesDir();
        //Take folder by folder in the binaries root folder
        File[] folders = root.listFiles();
        if (folders != null && folders.length > 0) {
            for (File folder : folders) {
                if (!running) {
                    return;
                }
                //For each folder filter out only files from it, not folders
                File[] files = folder.listFiles(pathname -> pathname.isFile());
                if (files != null && files.length > 0) {
                    log.trace("Found {} files in {}/{} to do", files.length, root.getName(), folder.getName());
                    for (File file : files) {
                        handleFile(file);
                    }
                }
            }
        }
    }

    private void sleep(long timeInMillis) {
        if (!running) {
            return;
        }
        try {
            // An interrupt ends the sleep early; it is logged only when the manager is no longer
            // running.
            Thread.sleep(timeInMillis);
        } catch (InterruptedException e) {
            if (!running) {
                log.error("Eventual persister thread interrupted", e);
            }
        }
    }

    private void handleFile(File file) {
        if (!running) {
            return;
        }
        try {
            log.trace("Trying to activate persistence of {}", file.getName());
            // Files that already have a task in flight are skipped until that task calls
            // removeTask.
            if (!runningTasks.containsKey(file.getName())) {
                // A file counts as an add when its absolute path equals where the add provider
                // would place a file of that name. For example, a file named x in the add
                // provider's binaries tree matches. A file x in the delete provider's tree
                // resolves to a different path and becomes a delete task.
                if (isAddTask(file)) {
                    submitAddTask(file);
                } else {
                    submitDeleteTask(file);
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            log.warn(message, e);
        }
    }

    private void submitDeleteTask(File file) {
        try {
            log.trace("Submitting 'delete task' for file  '{}' ", file.getName());
            EventuallyPersistedDeleteFileTask task = new EventuallyPersistedDeleteFileTask(file, this);
            // The entry is recorded before submission. If it were recorded after, a task that
            // finished at once could call removeTask first and leave a stale entry that blocks the
            // file forever.
            runningTasks.put(file.getName(), task);
            executor.submit(task);
            log.debug("'delete task' for file  '{}' was scheduled", file.getName());
        } catch (Exception e) {
            String message = String.format("Failed to submit 'delete task' for file '%s'  to the eventually persisted tasks", file.getAbsolutePath());
            log.trace(message, e);
            throw new RuntimeException(message, e);
        }

    }

    private void submitAddTask(File file) {
        try {
            log.trace("Submitting 'add task' for file  '{}' ", file.getName());

            EventuallyPersistedAddFileTask task = new EventuallyPersistedAddFileTask(file, this);
            // Recorded before submit for the same reason as in submitDeleteTask.
            runningTasks.put(file.getName(), task);
            executor.submit(task);
            log.debug("'add task' for file  '{}' was scheduled", file.getName());
        } catch (Exception e) {
            String message = String.format("Failed to submit 'add task' for file '%s'  to the eventually persisted tasks", file.getAbsolutePath());
            log.trace(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Each call asks the eventual provider for its next provider; tasks use the result for their
     * exists, add and delete calls.
     */
    public BinaryProvider getNextBinaryProvider() {
        return eventuallyPersisted.next();
    }

    public ConflictsGuard getExecutionGuard() {
        return eventuallyPersisted.getExecutionsGuard();
    }

    public long getTimeout() {
        return eventuallyPersisted.getTimeout();
    }

    private boolean isAddTask(File file) {
        return file.getAbsoluteFile().equals(eventuallyPersisted.getAddFileProvider().getFile(file.getName()).getAbsoluteFile());
    }

    /**
     * Called from each task's finally block, so the file becomes eligible for dispatch again if it
     * still exists.
     */
    void removeTask(String sha1) {
        runningTasks.remove(sha1);
    }

    public void contextCreated() {
        log.info("Starting the task persister process for {}", eventuallyPersisted.getProviderMetaData().getId());
        this.start();
    }

    public void contextDestroyed() {
        log.debug("Stopping the task persister process for {}", eventuallyPersisted.getProviderMetaData().getId());
        // The pool is shut down first so that stop's awaitTermination can return as soon as
        // running tasks finish, rather than waiting out the full timeout.
        executor.shutdown();
        this.stop();
    }
}
