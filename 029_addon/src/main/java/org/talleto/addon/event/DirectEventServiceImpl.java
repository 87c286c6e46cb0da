/*
 * Collects watch events per thread for the length of a request and sends them when the outermost
 * request on that thread ends. onBeginRequest creates a ThreadLocal WatchEventsManager and counts
 * nested begin calls, and addWatchEvent files each event under every named watcher. When the count
 * returns to zero, onEndRequest sends the collected map through WatchService, while onException
 * discards it instead. In both cases the manager is removed from the thread, so a pooled thread
 * starts its next request without old events.
 */
package org.talleto.addon.event;

import com.google.common.collect.TreeMultimap;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.event.api.DirectEventService;
import org.talleto.addon.event.api.WatchEvent;
import org.talleto.addon.watch.api.WatchService;
import org.talleto.api.repo.DirectRequestListener;
import org.talleto.fs.WatcherInfo;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DirectEventServiceImpl implements DirectRequestListener, DirectEventService {
    @Autowired
    private WatchService watchService;

    private static final Logger log = LoggerFactory.getLogger(DirectEventServiceImpl.class);

    /**
     * One manager per thread, so requests running on different threads never share events.
     */
    private static final ThreadLocal<WatchEventsManager> watchEventsManager = new ThreadLocal<WatchEventsManager>();

    @Override
    public void onBeginRequest(String remoteAddress) {
        WatchEventsManager manager = watchEventsManager.get();
        if (manager == null) {
            manager = new WatchEventsManager();
            watchEventsManager.set(manager);
        }
        // Nested begin calls on the same thread reuse the manager; for example, two begins need
        // two ends before anything is sent.
        manager.incrementCallCounter();
    }

    @Override
    public void onEndRequest(String remoteAddress) {
        //Now flush the watch manager if exists for this thread
        WatchEventsManager manager = watchEventsManager.get();
        manager.decrementCallCounter();
        if (manager.getCallCounter() == 0) {
            try {
                //Since all event lists are unique to the end user - we need to send all of the maps
                TreeMultimap<String, WatchEvent> eventsMap = manager.getWatchEvents();
                watchService.sendEvents(eventsMap);
            } catch (Exception e) {
                log.error("An error occurred while notifying watchers", e);
            } finally {
                // Removed even when sending fails, so a failed batch is dropped rather than sent
                // again with the next request.
                watchEventsManager.remove();
            }
        }
    }

    @Override
    public void onException(String remoteAddress) {
        WatchEventsManager manager = watchEventsManager.get();
        if (manager != null) {
            manager.decrementCallCounter();
            if (manager.getCallCounter() == 0) {
                watchEventsManager.remove();
            }
        }
    }

    @Override
    public void addWatchEvent(Map<RepoPath, WatchersInfo> watchers, WatchEvent watchEvent) {
        WatchEventsManager manager = watchEventsManager.get();

        // One event can be filed under several users, and null or blank-named watchers are
        // skipped. Each user's values form a set, so a user who watches several of the given paths
        // still gets the event only once.
        for (WatchersInfo watchersEntry : watchers.values()) {
            for (WatcherInfo watcher : watchersEntry.getWatchers()) {
                if (watcher == null) {
                    continue;
                }

                String watcherName = watcher.getUsername();
                if (StringUtils.isNotBlank(watcherName)) {
                    manager.addEvent(watcherName, watchEvent);
                }
            }
        }
    }

    @Override
    public boolean isInRequestContext(String remoteAddress) {
        // Reports whether a request is open on the calling thread; the address argument is not
        // used.
        return watchEventsManager.get() != null;
    }
}
