package org.jalrenor.repomd.index;

/**
 * the event type of the single delta change event
 */
public enum DeltaIndexEventType {
    /**
     * add an artifact
     */
    ADD,
    /**
     * delete an artifact
     */
    DELETE,
    /**
     * override existing content at repository folder level
     */
    OVERRIDE,

    /**
     * all types of events
     */
    ALL
}
