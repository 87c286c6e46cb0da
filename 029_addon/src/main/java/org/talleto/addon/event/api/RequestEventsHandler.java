/*
 * The interceptor first asks isInRequestContext for the caller's address, then passes matching
 * events to addWatchEvent.
 */
package org.talleto.addon.event.api;

import java.util.Map;

import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;

public interface RequestEventsHandler {

    void addWatchEvent(Map<RepoPath, WatchersInfo> watchAffectedBy, WatchEvent watchEvent);

    boolean isInRequestContext(String remoteAddress);
}
