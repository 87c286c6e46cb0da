// Stand-in for the server core: the node event log.
package org.talleto.storage.event;

import java.util.List;

public interface EventsService {

    /**
     * Whether node events are logged.
     */
    boolean isEnabled();

    /**
     * The time of the first logged event, 0 when there is none.
     */
    long getFirstEventTimestamp();

    /**
     * The events of a repository from (exclusive) to (inclusive), oldest first, at most limit.
     */
    List<EventInfo> getEventsInterval(long from, long to, int limit, String repoKey);

    List<EventInfo> getEventsByTimestamp(long timestamp);
}
