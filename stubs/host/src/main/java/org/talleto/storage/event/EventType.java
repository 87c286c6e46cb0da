// Stand-in for the server core: the kinds of node event of the event log.
package org.talleto.storage.event;

public enum EventType {
    create, update, delete, props
}
