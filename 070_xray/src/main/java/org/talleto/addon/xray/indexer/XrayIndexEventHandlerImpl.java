/*
 * Serializes Xray events to JSON strings, queues them as tasks in TasksService, and later posts
 * each string to Xray's index endpoint. The mark methods and addArtifactEvent build an XrayEvent
 * through XrayService or XrayBuildHandler and add its string to the queue. start() schedules
 * XrayIndexEventJob, whose runs call triggerQueueIndexingEvents. That method skips a run if the HA
 * semaphore cannot be acquired, and otherwise sends each queued string. Xray's answer decides the
 * fate of each task: it is removed, it is removed and its artifact's pending mark cleared, or
 * every Xray task is dropped. A thrown error leaves the task queued for the next run.
 */
package org.talleto.addon.xray.indexer;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.ha.semaphore.SemaphoreWrapper;
import org.talleto.addon.xray.XrayService;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.talleto.addon.xray.handler.XrayBuildHandler;
import org.talleto.fs.FileInfo;
import org.talleto.addon.xray.http.XrayClient;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.jackson.JacksonWriter;
import org.talleto.common.ConstantValues;
import org.talleto.fs.ItemInfo;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.ImportJob;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.fs.service.TasksService;
import org.talleto.util.HttpUtils;
import org.jalrenor.build.api.Build;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for sending indexing events of artifacts/builds to Xray.
 * It works by "persisting" the events as indexing-tasks in Artifactory, which a repeating job then
 * attempts to send to Xray. This allows for re-sending in case of a failure (due to Xray
 * lack of connectivity etc.)
 * The required events are created using xrayService, according to their type.
 *
 * @see org.talleto.addon.xray.eventMsg.XrayEvent
 * @see org.talleto.addon.xray.eventMsg.XrayEvent.XrayEventBuilder
 * @see org.talleto.addon.xray.XrayService
 * @see org.talleto.storage.fs.service.TasksService
 */


@Service
class XrayIndexEventHandlerImpl implements InternalXrayIndexEventHandler, XrayEventHandler {

    private static final Logger log = LoggerFactory.getLogger(XrayIndexEventHandlerImpl.class);

    /**
     * Joined to "api/v1" by xrayIndexUrl, giving the relative path "api/v1/index" that is passed
     * to XrayClient.
     */
    private static final String INDEX_ENDPOINT = "/index";

    @Autowired
    private TasksService tasksService;

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private TaskService taskService;


    @Autowired
    private XrayService xrayService;

    @Autowired
    private XrayClient xrayClient;

    @Autowired
    private XrayBuildHandler xrayBuildHandler;

    /**
     * Stays null until getEventHandlerSemaphore first fetches it from the HA addon.
     */
    private SemaphoreWrapper eventHandlerSemaphore;

    /**
     * Runs once after injection. It passes the configured interval, converted from seconds to
     * milliseconds, as both timing arguments of the repeating task, so 60 seconds gives 60000 for
     * each.
     */
    @PostConstruct
    protected void start() {
        TaskBase reindexTask = TaskUtils.createRepeatingTask(XrayIndexEventJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.xrayIndexerTaskIntervalSecs.getLong()),
                TimeUnit.SECONDS.toMillis(ConstantValues.xrayIndexerTaskIntervalSecs.getLong()));
        taskService.startTask(reindexTask, false);
    }

    /**
     * Posts one queued event string. Status 200, 201 or 202 hands the string to
     * xrayService.markIndexingArtifact and then removes the task. A 403 carrying the license
     * header disables Xray and deletes all Xray tasks. Any other status removes the task and
     * clears the artifact's pending mark, so that event is not retried. Exceptions are only
     * logged, so the task stays queued for the next run; this includes an exception from
     * markIndexingArtifact, because the deletion comes after it.
     */
    private void createIndexEvents(String event) {
        Map<String, String> headers = Maps.newHashMap();
        headers.put("User-Agent", HttpUtils.getArtifactoryUserAgent());
        headers.put("Content-Type", "application/json");
        // The response is closed when the block ends, whichever branch runs.
        try (CloseableHttpResponse indexResponse = xrayClient.post(xrayIndexUrl(), null, event, headers)) {
            int responseCode = indexResponse.getStatusLine().getStatusCode();
            if (indexEventSent(responseCode)) {
                xrayService.markIndexingArtifact(event);
                forceXrayIndexingTaskDeletion(event);
            } else if (invalidXrayLicense(indexResponse)) {
                log.warn("Invalid Xray license - disabling Xray.");
                xrayService.disableXrayGlobally();
                xrayService.forceDeleteAllXrayTasks();
            } else {
                // For 400 and 404 and for every other code, the only difference is the log level
                // and message: both branches drop the task and clear the pending mark.
                if (responseCode == 400 || responseCode == 404) {
                    log.debug("Bad response code from Xray: '{}'. Removing event {} from queue",
                            indexResponse.getStatusLine(), event);
                    forceXrayIndexingTaskDeletion(event);
                    removeArtifactPendingStatus(event);
                } else {
                    log.warn("Unspecified error sending event to Xray: '{}'. Removing all events from the queue.",
                            indexResponse.getStatusLine());
                    forceXrayIndexingTaskDeletion(event);
                    removeArtifactPendingStatus(event);
                }
            }

        } catch (Exception e) {
            // Only the exception message goes to the warn log; the full event and stack trace are
            // logged at debug.
            log.warn("Failed to propagate event to xray server at '{}' : {}"
                    , xrayService.getXrayBaseUrl()
                    , e.getMessage());
            log.debug("Failed to propagate event '" + event + "' to xray server at " + xrayService.getXrayBaseUrl()
                    + ":", e);
        }
    }

    private String xrayIndexUrl() {
        return "api/v1" + INDEX_ENDPOINT;
    }

    /**
     * True only for status 403 with an X-Xray-License header. A 403 without that header falls
     * through to the branch that drops the single event.
     */
    private boolean invalidXrayLicense(CloseableHttpResponse response) {
        if (response == null) {
            return false;
        }
        return (response.getStatusLine().getStatusCode() == 403 &&
                response.containsHeader("X-Xray-License"));
    }

    /**
     * Parses the event string back into an XrayEvent; a parse failure is only logged and nothing
     * is changed. An event with an empty build name is treated as an artifact event: its repo key
     * and path are rebuilt into a RepoPath and its pending mark is cleared. Build events are left
     * alone. Failures are logged at debug and not rethrown, so queue processing goes on.
     */
    private void removeArtifactPendingStatus(String event) {
        XrayEvent xrayEvent = null;
        try {
            xrayEvent = JacksonReader
                    .bytesAsClass(event.getBytes(), XrayEvent.class);
        } catch (Exception e) {
            log.debug("Can't deserialize Xray event " + event + ":", e);
        }
        if ( xrayEvent != null && StringUtils.isEmpty(xrayEvent.getBuildName())) {
            // this is archive, try to unset pending
            try {
                RepoPath repoPath = new RepoPathImpl(xrayEvent.getRepoKey(), xrayEvent.getPath());
                xrayService.markPendingArtifact(repoPath, false);
            } catch (Exception e) {
                log.debug("Failed to unset Pending index status from artifact: ", e);
            }
        }
    }

    /**
     * Accepts only 200, 201 and 202; any other code, even another 2xx such as 204, counts as not
     * sent.
     */
    private boolean indexEventSent(int responseCode) {
        if (200 == responseCode || 201 == responseCode || 202 == responseCode) {
            return true;
        }
        return false;
    }

    /**
     * Returns at once when shouldStop holds or the semaphore is held elsewhere. Otherwise it sends
     * each queued event, checking shouldStop before each one, so a stop request leaves the
     * remaining events queued. The finally block releases the semaphore on every path after
     * acquisition, including the early return on an empty queue.
     */
    @Override
    public void triggerQueueIndexingEvents() {
        if (shouldStop()) {
            log.debug("Xray index event task not ready");
            return;
        }
        if (!getEventHandlerSemaphore().tryAcquire()) {
            log.trace("Archive indexing already running by another thread");
            return;
        }
        try {
            Set<String> indexingQueue = tasksService.getXrayIndexEventTaskTasks();
            if (indexingQueue.isEmpty()) {
                return;
            }
            log.debug("Indexing {} queued items", indexingQueue.size());
            for (String event : indexingQueue) {
                try {
                    if (shouldStop()) {
                        break;
                    }
                    createIndexEvents(event);
                } catch (Exception e) {
                    log.error("Exception indexing " + event, e);
                    // also remove the failed event from the queue
                    forceXrayIndexingTaskDeletion(event);
                }
            }
            log.debug("Finished indexing {} queued items", indexingQueue.size());
        } finally {
            getEventHandlerSemaphore().release();
        }
    }

    /**
     * True when the application context is not ready or the task service reports a pause or break
     * request. It is checked before a run and between events.
     */
    private boolean shouldStop() {
        return !InternalContextHelper.get().isReady() || taskService.pauseOrBreak();
    }

    /**
     * Adds an event-element to the xray indexing queue
     *
     * @param sourceItem the original item
     * @param targetItem cant be null, the item the event is created for
     * @throws IOException
     */
    @Override
    public void markArchiveForEvent(ItemInfo sourceItem, @Nonnull ItemInfo targetItem, String eventType) throws IOException {
        // A null event from xrayService means nothing is queued. Unlike addArtifactEvent, this
        // method never sets a pending mark.
        final XrayEvent xrayEvent = xrayService.createXrayEvent(sourceItem, targetItem, eventType);
        if (xrayEvent != null) {
            tasksService.addXrayIndexEventTask(eventObjectToString(xrayEvent));
        }
    }

    @Override
    public void markBuildForEvent(Build build, String eventType) throws IOException {
        // Uses the same null check as markArchiveForEvent, but the event comes from xrayService
        // rather than from the XrayBuildHandler used by the name-and-number overload.
        XrayEvent xrayEvent = xrayService.createBuildXrayEvent(build, eventType);
        if (xrayEvent != null) {
            tasksService.addXrayIndexEventTask(eventObjectToString(xrayEvent));
        }
    }

    /**
     * Queues the file's event; a file whose event is queued is marked pending. With force, an index mark the file has
     * is taken away first, so that the event is made again.
     */
    @Override
    public void addArtifactEvent(FileInfo fileInfo, String eventType, boolean force) throws IOException {
        // Force only clears the pending mark before the event is built. Whether createXrayEvent
        // then returns an event is decided by xrayService.
        if (force) {
            xrayService.markPendingArtifact(fileInfo.getRepoPath(), false);
        }
        // Passes null as the source item, unlike markArchiveForEvent.
        XrayEvent xrayEvent = xrayService.createXrayEvent(null, fileInfo, eventType);
        if (xrayEvent != null) {
            tasksService.addXrayIndexEventTask(eventObjectToString(xrayEvent));
            // Only "created" events set the pending mark; other types are queued without it. The
            // mark is set after serialization and queuing, so if serialization throws an
            // IOException the file stays unmarked.
            if ("created".equals(eventType)) {
                xrayService.markPendingArtifact(fileInfo.getRepoPath(), true);
            }
        }
    }

    @Override
    public void markBuildForEvent(String buildName, String buildNumber, String eventType) throws IOException {
        // Builds the event from the name and number with the current time; the result is queued
        // directly.
        XrayEvent xrayEvent = xrayBuildHandler.createBuildEvent(buildName, buildNumber, eventType,
                System.currentTimeMillis());
        tasksService.addXrayIndexEventTask(eventObjectToString(xrayEvent));
    }

    /**
     * The JSON string becomes the stored task. The same string is later posted to Xray and passed
     * back to remove the task.
     */
    private String eventObjectToString(XrayEvent xrayEvent) throws IOException {
        return JacksonWriter.serialize(xrayEvent, false);
    }

    /**
     * Removes the task whose string equals this event. Failures are logged and swallowed, so
     * callers and the queue loop keep going.
     */
    private void forceXrayIndexingTaskDeletion(String xrayEvent) {
        try {
            tasksService.removeXrayIndexEventTask(xrayEvent);
        } catch (Exception e) {
            log.error("Fail to delete xray task from database", e);
        }
    }

    private SemaphoreWrapper getEventHandlerSemaphore() {
        // Lazily obtained from the HA addon on first use
        if (eventHandlerSemaphore == null) {
            HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
            eventHandlerSemaphore = haAddon.getSemaphore("xrayEventsSemaphore");
        }
        return eventHandlerSemaphore;
    }

    /**
     * Marked singleton and run as the system user for both scheduled and manual runs. ImportJob
     * with StopStrategy.IMPOSSIBLE is listed among the commands to stop.
     */
    @JobCommand(description = "Xray Indexing Events",
            singleton = true,
            schedulerUser = TaskUser.SYSTEM,
            manualUser = TaskUser.SYSTEM,
            commandsToStop = @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE)
    )
    public static class XrayIndexEventJob extends QuartzCommand {

        /**
         * Fetches the handler from the context by its internal interface on each run instead of
         * holding a reference to it.
         */
        @Override
        protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
            InternalXrayIndexEventHandler archiveIndexer = ContextHelper.get().beanForType(InternalXrayIndexEventHandler.class);
            archiveIndexer.triggerQueueIndexingEvents();
        }

    }

}
