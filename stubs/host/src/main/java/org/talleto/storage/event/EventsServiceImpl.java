// Stand-in for the server core: the node event log; this core keeps none (setting node.events.enabled is off), so
// replications push the whole tree.
package org.talleto.storage.event;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;

@Service
public class EventsServiceImpl implements EventsService {

    @Override
    public boolean isEnabled() {
        return ConstantValues.nodeEventsEnabled.getBoolean();
    }

    @Override
    public long getFirstEventTimestamp() {
        return 0;
    }

    @Override
    public List<EventInfo> getEventsInterval(long from, long to, int limit, String repoKey) {
        return Collections.emptyList();
    }

    @Override
    public List<EventInfo> getEventsByTimestamp(long timestamp) {
        return Collections.emptyList();
    }
}
