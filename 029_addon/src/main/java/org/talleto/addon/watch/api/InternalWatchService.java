package org.talleto.addon.watch.api;

import org.talleto.api.repo.Async;
import org.talleto.sapi.common.Lock;

/**
 * Internal watch operations, including removing a user's watches and the asynchronous permission
 * check.
 */
public interface InternalWatchService extends WatchService {

    /**
     * Removes all watches for the specified user
     *
     * @param username User name whose watches should be removed
     */
    @Lock
    void removeAllUserWatches(String username);

    /**
     * Declared async and transactional with no return value, so callers should not assume the
     * check has finished on return.
     */
    @Async(transactional = true)
    void validateWatcherPermissions();
}
