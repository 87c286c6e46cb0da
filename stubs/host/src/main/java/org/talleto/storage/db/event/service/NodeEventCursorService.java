// Stand-in for the server core: the named positions in the event log.
package org.talleto.storage.db.event.service;

import org.talleto.storage.db.event.entity.NodeEventCursorType;
import org.talleto.storage.db.event.model.NodeEventCursor;

public interface NodeEventCursorService {

    /**
     * The cursor of the name, or null.
     */
    NodeEventCursor cursorForOperator(String operatorId);

    /**
     * Adds a cursor at 0.
     */
    void insertCursor(String operatorId, NodeEventCursorType type);

    void updateOrInsertCursor(NodeEventCursor cursor);

    void deleteCursor(String operatorId);
}
