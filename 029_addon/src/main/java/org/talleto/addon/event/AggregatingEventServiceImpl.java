/*
 * Collects watch events per remote address and mails them only after an address has been quiet for
 * a time window. Request callbacks and addWatchEvent put a ConcurrentLinkedQueue per address into
 * the shared eventMap. onBeginRequest also starts an EventSender on the executor, guarded by a
 * one-permit semaphore, so at most one sender runs at a time. The sender keeps draining every
 * queue. Once the last event it drained is at least timeWindowSecs old, it merges that address's
 * events per user through sendEvents and removes the address; otherwise it puts them back. It
 * stops when the map is empty and releases the permit so a later request can start a new sender.
 */
package org.talleto.addon.event;

import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.event.api.AggregatedEvent;
import org.talleto.addon.event.api.AggregatingEventService;
import org.talleto.addon.event.api.WatchEvent;
import org.talleto.addon.watch.api.WatchService;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.repo.AggregatingRequestListener;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AggregatingEventServiceImpl implements AggregatingRequestListener, AggregatingEventService {

    private static final Logger log = LoggerFactory.getLogger(AggregatingEventServiceImpl.class);

    /**
     * Fallback used when the configured window cannot be parsed as an integer.
     */
    private static final int TIME_WINDOW_SECS_DEFAULT = 60;

    //Limit used to stop infinite loop in addWatchEvent
    private static final int RETRRETRY_IF_NPE = 100;

    @Autowired
    private WatchService watchService;

    @Autowired
    private CachedThreadPoolTaskExecutor executor;

    /**
     * Maps each remote address to its pending events. Request threads and the sender thread share
     * it, so both the map and its queues are concurrent types. A present key, even with an empty
     * queue, is what isInRequestContext reports as an active request.
     */
    private ConcurrentMap<String, Queue<AggregatedEvent>> eventMap = new ConcurrentHashMap<String,
            Queue<AggregatedEvent>>();

    /**
     * Single permit: the caller that wins tryAcquire in onBeginRequest submits the sender, and the
     * sender gives the permit back in its finally block.
     */
    private final Semaphore eventSenderThreadSemaphore = new Semaphore(1);

    /**
     * Quiet period an address's last queued event must reach before its events are mailed; it is
     * read once, at construction.
     */
    private int timeWindowSecs;

    public AggregatingEventServiceImpl() {
        try {
            log.debug("Aggregating Event Service constructor");
            // A non-numeric setting such as "abc" makes parseInt throw, so the window falls back
            // to 60.
            this.timeWindowSecs = Integer.parseInt(ConstantValues.watchAggregationTimeWindowSecs.getString());
        } catch (NumberFormatException nfe) {
            log.error("The value for the aggregation.time.window.secs is not a number: " + nfe);
            this.timeWindowSecs = TIME_WINDOW_SECS_DEFAULT;
        }
    }

    public void onBeginRequest(String remoteAddress) {
        log.debug("add new REMOTE ADDRESS: {}", remoteAddress);
        // putIfAbsent keeps a queue that already holds events for this address instead of
        // replacing it.
        eventMap.putIfAbsent(remoteAddress, new ConcurrentLinkedQueue<AggregatedEvent>());
        // Only a caller that finds no sender running gets the permit; other callers rely on the
        // running sender to pick up the new address. The current context is handed to the task
        // because the pool thread has none bound.
        if (eventSenderThreadSemaphore.tryAcquire()) {
            log.debug("submit events to handler");
            executor.submit(new EventSender(InternalContextHelper.get()));
        }
    }

    public void onEndRequest(String remoteAddress) {
        log.debug("nothing is done here");
    }

    public void onException(String remoteAddress) {
        log.debug("An exception occurred within the invocation " +
                "remove remote address {} and the events related to it.", remoteAddress);
        //Remove the specific remote address from the map if an exception occurs
        eventMap.remove(remoteAddress);

    }
    
    @Override
    public void addWatchEvent(Map<RepoPath, WatchersInfo> watchers, WatchEvent watchEvent) {
        String eventRemoteAddress = watchEvent.getRemoteAddress();
        log.debug("Add event of kind {} for path {} for remote address: {}",
                new Object[]{watchEvent.getEventType(), watchEvent.getAffectedPath(), eventRemoteAddress});

        // The queue can vanish between putIfAbsent and get when the sender or onException removes
        // the address at the same moment, which shows up as a NullPointerException. Each retry
        // re-creates the queue. After RETRRETRY_IF_NPE failures the event is dropped.
        for (int i = 0; i < RETRRETRY_IF_NPE; i++) {
            try{
                eventMap.putIfAbsent(eventRemoteAddress, new ConcurrentLinkedQueue<AggregatedEvent>());
                // The timestamp stored here is what the sender compares against the time window.
                eventMap.get(eventRemoteAddress).add(
                        new AggregatedEvent(watchers, watchEvent, System.currentTimeMillis()));
                return;
            } catch (NullPointerException e) {
                log.error("The remote address: {} has been removed from the map. " +
                        "Email for the events associated will not be sent", eventRemoteAddress);
            }
        }
    }

    @Override
    public boolean isInRequestContext(String remoteAddress) {
        // True from onBeginRequest or addWatchEvent until the sender or onException removes the
        // address.
        return eventMap.get(remoteAddress) != null;
    }

    /**
     * Background loop that runs on the executor until eventMap is empty.
     */
    private class EventSender implements Runnable {

        private InternalArtifactoryContext artifactoryContext;
        public EventSender(InternalArtifactoryContext artifactoryContext) {
            this.artifactoryContext = artifactoryContext;
        }

        @Override
        public void run() {
            try {
                //Go over each remote address in the map and send all its events
                while (!eventMap.isEmpty()) {
                    // Binds the captured context and home on this pool thread on each pass; the
                    // finally block unbinds them before releasing the permit.
                    ArtifactoryContextThreadBinder.bind(artifactoryContext);
                    ArtifactoryHome.bind(artifactoryContext.getArtifactoryHome());
                    // Iterates the live key set; ConcurrentHashMap iteration tolerates the
                    // removals and insertions made below and by request threads.
                    Set<String> remoteAddresses = eventMap.keySet();
                    for (String remoteAddress : remoteAddresses) {
                        Queue<AggregatedEvent> events = eventMap.get(remoteAddress);
                        // onException may have removed the address after the key set was read.
                        if (events == null) {
                            continue;
                        }
                        AggregatedEvent event = null;
                        List<AggregatedEvent> eventsList = new ArrayList<AggregatedEvent>();
                        Iterator<AggregatedEvent> iterator = events.iterator();
                        // Moves everything out of the queue into eventsList; afterwards event
                        // holds the last element drained, which decides whether the window has
                        // passed.
                        while (iterator.hasNext()) {
                            event = iterator.next();
                            //Remove the event from the queue
                            iterator.remove();
                            eventsList.add(event);
                        }
                        // An empty queue leaves event null, so the address stays in the map for a
                        // later pass.
                        if (event == null) {
                            continue;
                        }
                        long addedTime = event.getAddedTime();
                        long currentTime = System.currentTimeMillis();
                        //Check if the newest event is older than the time window
                        long secondsSinceLastAdded = TimeUnit.MILLISECONDS.toSeconds(currentTime - addedTime);
                        // Example: with a 60 second window, a last event added 75 s ago gives 75
                        // >= 60, so the events are sent; one added 20 s ago gives 20, so the
                        // events are put back to wait.
                        if (secondsSinceLastAdded >= timeWindowSecs) {
                            //Send email with all events
                            // A failed send is logged and not retried (part of the mails may be sent), so the
                            // remaining addresses are still processed.
                            try {
                                sendEvents(eventsList);
                            } catch (Exception e) {
                                log.error("Error occurred while sending events for remote address: " +
                                        remoteAddress, e);
                            }
                            //Remove remote address from map after sending the mail
                            log.debug("Remove remote address: {} from map", event.getWatchEvent().getRemoteAddress());
                            // Removing the address ends its aggregation period. remove returns the
                            // queue, so events that request threads added during the send are not
                            // lost.
                            Queue<AggregatedEvent> prevQueue = eventMap.remove(remoteAddress);
                            //Check if any more events were added to the queue being removed
                            if (prevQueue == null || prevQueue.isEmpty()) {
                                continue;
                            }
                            log.debug("Queue removed by removing remote address: was not empty");
                            log.debug("Add new remote address: {} instead of one removed with empty queue",
                                    remoteAddress);
                            // Re-registers the address and copies the late events into whichever
                            // queue is now mapped, since a request thread may already have created
                            // a new one.
                            eventMap.putIfAbsent(remoteAddress, new ConcurrentLinkedQueue<AggregatedEvent>());
                            Queue<AggregatedEvent> currentQueue = eventMap.get(remoteAddress);
                            if (currentQueue == null) {
                                log.error("Did not expect to find a null events queue.");
                                // Ends the whole sender; the finally block still unbinds the
                                // context and releases the permit.
                                return;
                            }
                            //Add all events left aside in the eventHandler
                            currentQueue.addAll(prevQueue);
                        } else {
                            //Restore the events to the queue, unless onException removed the address
                            Queue<AggregatedEvent> restoreQueue = eventMap.get(remoteAddress);
                            // Restored events go to the end of the queue, after any that arrived
                            // during this pass, and are checked again on the next pass.
                            if (restoreQueue != null) {
                                restoreQueue.addAll(eventsList);
                            }
                        }
                    }
                    //Sleep before running the SenderEventHandler again - if needed
                    Thread.sleep(timeWindowSecs);
                }
            } catch (Exception e) {
                // Any failure, including an interrupt during the sleep, ends the loop; the
                // remaining addresses wait until the next onBeginRequest starts a new sender.
                log.error("Error occurred while running event sender thread", e);
            } finally {
                ArtifactoryContextThreadBinder.unbind();
                ArtifactoryHome.unbind();
                eventSenderThreadSemaphore.release();
            }
        }

    }

    /**
     * Iterate over the events defined in a queue and aggregate them in a TreeMultimap.
     * Use this map to send an event per user
     * @param eventList the list of event to send
     * @throws Exception if problems occurs while sending events
     */
    private void sendEvents(List<AggregatedEvent> eventList) throws Exception {

        // TreeMultimap keeps users and each user's events sorted and drops duplicate user/event
        // pairs, so merging several requests' maps yields one sorted set per user.
        TreeMultimap<String, WatchEvent> mapToSend = TreeMultimap.create();
        for (AggregatedEvent event : eventList) {
            mapToSend.putAll(event.getEventMapToSend());
        }

        // Exceptions propagate to the sender, which logs them and still removes the address, so
        // these events are not retried.
        watchService.sendEvents(mapToSend);
    }


}
