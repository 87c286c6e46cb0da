package org.talleto.addon.nuget.search.delegate;

import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;

/**
 * Handles a request either directly for a remote repo or by merging the results of a virtual repo.
 */
public interface RequestDelegate<T> {

    /**
     * Called for real non-local repositories; every other repository goes to
     * handleRequestForVirtual.
     */
    T handleRequestForRemote(HttpRepo httpRepo);

    T handleRequestForVirtual(VirtualRepo virtualRepo);
}
