/*
 * The four kinds of storage change a watch reports. Each carries a name string, which WatchEvent
 * prints in brackets.
 */
package org.talleto.addon.event.api;

public enum WatchEventType {
    CREATED("CREATED"),
    DELETED("DELETED"),
    COPIED("COPIED"),
    MOVED("MOVED");

    private String eventName;

    private WatchEventType(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
