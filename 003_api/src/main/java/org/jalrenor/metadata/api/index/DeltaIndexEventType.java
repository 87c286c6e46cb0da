/*
 * Lists the kinds of change a delta index event can carry.
 */
package org.jalrenor.metadata.api.index;

public enum DeltaIndexEventType {
    ADD,DELETE,OVERRIDE,ALL
}
