package org.talleto.addon.event;

import com.google.common.collect.TreeMultimap;

import java.util.Set;

import org.talleto.addon.event.api.WatchEvent;

/**
 * Has no synchronization. DirectEventServiceImpl keeps one instance per thread in a ThreadLocal.
 */
public class WatchEventsManager {
    private final TreeMultimap<String, WatchEvent> watchEvents;

    /**
     * Counts the invocations of calls. Using this counter we can know where we ended or need to return the events
     * map to the main thread flow
     */
    private int callCounter = 0;

    public WatchEventsManager() {
        this.watchEvents = TreeMultimap.create();
    }

    public TreeMultimap<String, WatchEvent> getWatchEvents() {
        return watchEvents;
    }

    public boolean addEvent(String username, WatchEvent watchEvent) {
        // Returns false if an equal event is already stored for this username, because the values
        // per key form a set.
        return watchEvents.put(username, watchEvent);
    }

    public Set<WatchEvent> getEvent(String username) {
        return watchEvents.get(username);
    }

    public int getCallCounter() {
        return callCounter;
    }

    public void incrementCallCounter() {
        callCounter++;
    }

    public void decrementCallCounter() {
        callCounter--;
    }
}
