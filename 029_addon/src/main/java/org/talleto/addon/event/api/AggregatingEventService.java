/*
 * Adds no methods. The storage interceptor fetches this handler by type, separately from the
 * direct one.
 */
package org.talleto.addon.event.api;

public interface AggregatingEventService extends RequestEventsHandler {

}
