package org.talleto.addon.replication.core.push.event;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.InternalReplicationService;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.EventReplicationCounter;
import org.talleto.addon.replication.core.context.server.LocalServerInfo;
import org.talleto.addon.replication.core.push.runnable.PushReplicationRunnableFactory;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local replication events queue
 *
 */
@SuppressWarnings("unchecked")
public class EventQueue {
    private static final Logger log = LoggerFactory.getLogger(EventQueue.class);
    private static final String REPO_KEY = "repoKey";
    public static final String TARGET_URL = "targetUrl";

    /**
     * The single EventQueueConsumer holds this lock while it drains the queue. offer() reads
     * isLocked() to decide whether to submit a new consumer.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * The capacity is fixed from replicationEventQueueSize. offer() never blocks: when the queue
     * is full, the event is dropped with a warning.
     */
    private BlockingQueue<PushReplicationEventQueueItem> queue =
            new ArrayBlockingQueue<>(ConstantValues.replicationEventQueueSize.getInt());
    private ReplicationContext<PushReplicationSettings> context;
    /**
     * This stays false until initLocalReplicationContext succeeds. While it is false, consumers
     * stop polling and offered events are queued unchecked.
     */
    private AtomicBoolean contextInitialized = new AtomicBoolean();

    /**
     * Creates a new event queue for the local replication configuration. The replication client and state will
     * be initialized on creation.
     *
     * @param descriptor Replication descriptor of source local repository
     */
    EventQueue(LocalReplicationDescriptor descriptor) {
        log.debug("Creating the local replication event queue configuration of '{}'", descriptor.getRepoKey());
        this.context = new ReplicationContext<>();
        context.artifactoryContext = InternalContextHelper.get();
        context.statusHolder = new BasicStatusHolder();
        context.statusHolder.setVerbose(true);
        context.counter = new EventReplicationCounter();
        context.settings = new PushReplicationSettings(descriptor);
        context.local = new LocalServerInfo();

        // The license hash is recorded up front so that contextRequiresUpdate can later detect a
        // license change.
        updateLocalContextLicenseKey();

        // init context and queue in separate locking job
        contextInitialized.set(false);
        // The constructor returns before the context is ready. Init runs in a repeating task,
        // which cancels itself once init succeeds or the replication is gone.
        startInitContextQueuesJob(descriptor.getRepoKey(), descriptor.getUrl());
    }

    /**
     * This constructor starts no init task and leaves contextInitialized false. Events are
     * consumed only after initContextAndQueue succeeds.
     */
    EventQueue(ReplicationContext<PushReplicationSettings> context) {
        this.context = context;
    }

    /**
     * Cancels any active init task of this repo and target and starts a repeating task that initializes the
     * queue context.
     */
    private void startInitContextQueuesJob(String repoKey, String urlTarget) {
        TaskService taskService = InternalContextHelper.get().beanForType(TaskService.class);
        // Cancelling first keeps at most one init task per repo key and target URL.
        cancelActiveTaskIfExists(repoKey, urlTarget, taskService);

        TaskBase initContextTask = TaskUtils.createRepeatingTask(InitQueuesContextJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.replicationInitContextTaskIntervalSecs.getLong()),
                TimeUnit.SECONDS.toMillis(ConstantValues.replicationInitContextTaskInitialDelaySecs.getLong()));
        initContextTask.addAttribute(REPO_KEY, repoKey);
        initContextTask.addAttribute(TARGET_URL, urlTarget);
        log.debug("create task for initialize the queue context for repo '{}' and target '{}'", repoKey, urlTarget);
        try {
            // A scheduling failure is rethrown unchecked, so the constructor or updateContext
            // fails along with it.
            taskService.startTask(initContextTask, false);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to create replication event task for repo:" + repoKey + ", url: " + urlTarget, e);
        }
    }

    private void cancelActiveTaskIfExists(String repoKey, String urlTarget, TaskService taskService) {
        try {
            taskService.getActiveTasks(getPredicate(repoKey, urlTarget))
                    .forEach(task -> {
                        if (log.isDebugEnabled()) {
                            log.debug("Canceling running task: '{}:{}'", repoKey, urlTarget);
                        }
                        taskService.cancelTask(task.getToken(), true);
                    });
        } catch (Exception e) {
            // A failed cancel is only logged, and the new task is still started.
            log.warn("Could not cancel task for {}, {}. {}", repoKey, urlTarget, e.getMessage());
            log.debug("Could not cancel task", e);
        }
    }

    private Predicate<Task> getPredicate(@Nonnull String repoKey, @Nonnull String targetUrl) {
        // The repo key and the target URL must both match. A task missing either attribute never
        // matches.
        return input -> (input != null) &&
                (InitQueuesContextJob.class.isAssignableFrom(input.getType()) ||
                        InitQueuesContextJob.class.isAssignableFrom(input.getType())) &&
                repoKey.equals(input.getAttribute(REPO_KEY)) &&
                targetUrl.equals(input.getAttribute(TARGET_URL));
    }

    /**
     * Update the current context
     *
     * @param descriptor the new descriptor
     */
    void updateContext(LocalReplicationDescriptor descriptor, String targetUrl, String localRepoKey) {
        PushReplicationSettings newSettings = new PushReplicationSettings(descriptor);
        if (contextRequiresUpdate(newSettings)) {
            log.debug("Updating the local replication event queue configuration of '{}'", descriptor.getRepoKey());
            context.settings = newSettings; // updated settings
            updateLocalContextLicenseKey(); // updated license key
            // This only flips true to false, which pauses consumers until the new init task
            // succeeds. If the flag is already false, it stays false.
            contextInitialized.compareAndSet(true, false);
            startInitContextQueuesJob(localRepoKey, targetUrl);
        }
    }

    /**
     * Initializes the context of the event queues to allow consumption of events
     */
    synchronized void initContextAndQueue() {
        // The method is synchronized, so concurrent callers cannot run init twice. A second caller
        // sees the flag already set and does nothing.
        if (!contextInitialized.get()) {
            try {
                InternalReplicationService replicationService = InternalContextHelper.get()
                        .beanForType(InternalReplicationService.class);
                replicationService.initLocalReplicationContext(context);
            } catch (Exception e) {
                contextInitialized.set(false);
                // The request executor built by the failed attempt is closed, and the flag is left
                // false so that a later call tries again.
                IOUtils.closeQuietly(context.requestExecutor);

                String repoKey = context.settings.getRepoPath().getRepoKey();
                log.error("Unable to initialize the replication event queue context for the repository '{}': {}",
                        repoKey, e.getMessage());
                log.debug("Unable to initialize the replication event queue context for the repository '" +
                        repoKey + "'.", e);
                return;
            }
            contextInitialized.set(true);
        }
    }

    boolean contextInitialized() {
        return contextInitialized.get();
    }

    /**
     * Offers an event to the queue for deferred consumption. If successful a check will be made to the executor
     * pool to assure that a queue consumer is consuming from this queue.
     *
     * @param pool      Executor pool used for scheduling a queue consumer
     * @param queueItem Event to be added to the queue
     * @return True if the event was successfully added to the queue, false otherwise.
     */
    boolean offer(ExecutorService pool, PushReplicationEventQueueItem queueItem) {
        if (pool == null) {
            return false;
        }

        // Before init the target is unknown, so the item is queued unchecked. The consumer runs
        // shouldReplicate on it later.
        if (!contextInitialized.get()) {
            queueItem.setCheckedForReplication(false);
        } else {
            if (!shouldReplicate(queueItem)) {
                return false;
            } else {
                queueItem.setCheckedForReplication(true);
            }
        }

        boolean pathAddedToQueue = queue.offer(queueItem);
        if (!pathAddedToQueue) {
            log.warn("Refusing to queue replication event for '{}': queue is full.", queueItem.context().repoPath);
            return false;
        }

        // verify that we've got a consumer working on the queue
        if (!lock.isLocked()) {
            log.debug("No active queue consumer found: creating new consumer");
            try {
                pool.execute(new EventQueueConsumer(this, new DeleteEventReducingExecutor(this)));
            } catch (Exception e) {
                log.error("Error occurred while submitting replication event consumer for '{}': {}",
                        context.settings.getRepoPath(), e.getMessage());
                log.debug("Error occurred while submitting replication event consumer for '" +
                        context.settings.getRepoPath() + "'", e);
                // The item is already in the queue at this point. It stays there for the next
                // consumer even though false is returned.
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the target expects any replicated events to be queued.
     *
     * @return True if replication is pre-enabled, false otherwise.
     */
    boolean shouldReplicate(PushReplicationEventQueueItem queueItem) {
        if (refuseEvent(queueItem)) {
            return false;
        } else {
            InternalReplicationService replicationService =
                    (ContextHelper.get()).beanForType(InternalReplicationService.class);
            // The event is rejected when the service declines this path, target and type, or when
            // the event came from the target server. In the latter case it is not pushed back to
            // where it came from.
            if (!replicationService.shouldReplicate(queueItem.context().repoPath,
                    getTargetServerInfo(), queueItem.getEventType()) ||
                    replicationService.eventOriginatedFromTargetServer(queueItem, context)) {
                ReplicationTargetInfo targetInfo = getTargetServerInfo();
                log.debug("User plugin rejected replication of path {} to/from target {}",
                        queueItem.context().repoPath.toPath(), targetInfo);
                return false;
            }
        }
        return true;
    }


    /**
     * Set the license key (when available) for the local instance.
     */
    private void updateLocalContextLicenseKey() {
        context.local.licenseKeyHash = currentConfiguredLicenseKey();
    }

    /**
     * @return The available configure license key from the addons service
     */
    private String currentConfiguredLicenseKey() {
        AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
        return addonsManager.getLicenseKeyHash(false);
    }

    private boolean contextRequiresUpdate(PushReplicationSettings newSettings) {
        // we update the context when the repo settings changed or upon license modification
        if (!context.settings.equals(newSettings)) {
            return true;
        }
        return licenseKeyWasModified();
    }

    private boolean licenseKeyWasModified() {
        String currentRecordedLicenseKey = context.local.licenseKeyHash;
        return !currentRecordedLicenseKey.equals(currentConfiguredLicenseKey());
    }

    private ReplicationTargetInfo getTargetServerInfo() {
        // if context is initialized, return target info with a url and repo key of the target.
        // If not then it is empty.
        return context != null && context.target != null ?
                new ReplicationTargetInfo(context.target.instanceUrl, context.target.repoKey) :
                new ReplicationTargetInfo("", "");
    }

    /**
     * Polls the queue
     *
     * @return First queued event or null (times-out if the queue is empty)
     * @throws InterruptedException Thrown when poll() is interrupted
     */
    PushReplicationEventQueueItem poll() throws InterruptedException {
        // This times out after pollWaitTimeMillis and returns null on an empty queue, which ends
        // the consumer's loop.
        return queue.poll(context.pollWaitTimeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Gets a queued event in a executable {@link Runnable} form.
     *
     * @param event Event to be made executable.
     */
    Runnable getExecutableEvent(PushReplicationEventQueueItem event) {
        return PushReplicationRunnableFactory.newRunnable(event.getEventType(), context, event.context());
    }

    /**
     * Clears the queue
     */
    void clear() {
        queue.clear();
    }

    /**
     * Attempts to acquire the queue consumption lock.
     *
     * @return True if the lock was acquired, false otherwise.
     */
    boolean tryLock() {
        return lock.tryLock();
    }

    /**
     * Unlocks the queue (releasing the consumption lock)
     */
    void unlock() {
        lock.unlock();
    }

    /**
     * @return True if the lock is still being hold, false otherwise.
     */
    boolean isLocked() {
        return lock.isLocked();
    }

    /**
     * Check if the queueItem should be persisted to the queue according to the repo paths or the delete is disabled.
     *
     * @param queueItem The new queued item to be appended to the queue.
     * @return True if queueItem should not be queued according to the configured repos paths or delete is disabled.
     */
    private boolean refuseEvent(PushReplicationEventQueueItem queueItem) {
        // The checks run in order: delete disabled, properties disabled, then path outside the
        // replicated path.
        if (deleteEventAndDeleteIsDisabled(queueItem)) {
            log.debug("Refusing to queue delete replication event for '{}': delete is not enabled.",
                    queueItem.context().repoPath);
            return true;
        }
        if (propertiesEventAndPropertiesAreDisabled(queueItem)) {
            log.debug("Refusing to queue delete replication event for '{}': delete is not enabled.",
                    queueItem.context().repoPath);
            return true;
        }
        if (!itemPathAccepted(queueItem)) {
            log.debug("Refusing to queue replication event for '{}': doesn't adhere to the accepted path prefix.",
                    queueItem.context().repoPath);
            return true;
        }
        return false;
    }

    private boolean deleteEventAndDeleteIsDisabled(PushReplicationEventQueueItem queueItem) {
        return ReplicationEventType.DELETE.equals(queueItem.getEventType()) &&
                !context.settings.isDeleteExisting();
    }

    /**
     * Property change events are refused when the include properties setting is disabled
     */
    private boolean propertiesEventAndPropertiesAreDisabled(PushReplicationEventQueueItem queueItem) {
        return !context.settings.isIncludeProperties() &&
                ReplicationEventType.PROPERTY_CHANGE.equals(queueItem.getEventType());
    }

    private boolean itemPathAccepted(PushReplicationEventQueueItem queueItem) {
        RepoPath replicationRepoPath = context.settings.getRepoPath();
        // A root replication path accepts every item.
        if (replicationRepoPath.isRoot()) {
            return true;
        }

        // verify that the replicated repo path is within the accepted path (not just with the same name prefix)
        RepoPath queueItemParent = queueItem.context().repoPath;
        // This walks the item and its ancestors, stopping before the repo root. An item equal to
        // the replication path is accepted, but a sibling that only shares a name prefix is not,
        // e.g. repo/foo does not accept repo/foobar/x.
        while (!queueItemParent.isRoot()) {
            if (queueItemParent.equals(replicationRepoPath)) {
                return true;
            }
            queueItemParent = queueItemParent.getParent();
        }
        return false;
    }

    @Override
    public String toString() {
        return "EventQueue{" +
                "context=" + context.settings.getRepoPath() +
                '}';
    }

}
