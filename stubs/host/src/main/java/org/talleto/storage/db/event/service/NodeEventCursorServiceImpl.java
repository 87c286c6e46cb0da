// Stand-in for the server core: the named positions in the event log, kept in memory.
package org.talleto.storage.db.event.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.talleto.storage.db.event.entity.NodeEventCursorType;
import org.talleto.storage.db.event.model.NodeEventCursor;

@Service
public class NodeEventCursorServiceImpl implements NodeEventCursorService {

    private final Map<String, NodeEventCursor> cursors = new ConcurrentHashMap<>();

    @Override
    public NodeEventCursor cursorForOperator(String operatorId) {
        return cursors.get(operatorId);
    }

    @Override
    public void insertCursor(String operatorId, NodeEventCursorType type) {
        cursors.putIfAbsent(operatorId, new NodeEventCursor(operatorId, 0, type));
    }

    @Override
    public void updateOrInsertCursor(NodeEventCursor cursor) {
        cursors.put(cursor.getOperatorId(), cursor);
    }

    @Override
    public void deleteCursor(String operatorId) {
        cursors.remove(operatorId);
    }
}
