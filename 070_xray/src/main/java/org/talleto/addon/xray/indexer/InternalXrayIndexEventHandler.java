/*
 * Adds the call that sends queued Xray index events.
 */
package org.talleto.addon.xray.indexer;

public interface InternalXrayIndexEventHandler extends XrayIndexEventHandler {
    void triggerQueueIndexingEvents();
}
