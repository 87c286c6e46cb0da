/*
 * Adds no methods. The interceptor fetches it by type and asks it first.
 */
package org.talleto.addon.event.api;

public interface DirectEventService extends RequestEventsHandler {

}
