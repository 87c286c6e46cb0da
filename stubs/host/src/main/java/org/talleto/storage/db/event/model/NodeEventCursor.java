// Stand-in for the server core: a named position in the event log.
package org.talleto.storage.db.event.model;

import org.talleto.storage.db.event.entity.NodeEventCursorType;

public class NodeEventCursor {

    private final String operatorId;
    private final long eventMarker;
    private final NodeEventCursorType type;

    public NodeEventCursor(String operatorId, long eventMarker, NodeEventCursorType type) {
        this.operatorId = operatorId;
        this.eventMarker = eventMarker;
        this.type = type;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public long getEventMarker() {
        return eventMarker;
    }

    public NodeEventCursorType getType() {
        return type;
    }
}
