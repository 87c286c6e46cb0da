// Stand-in for the server core: when a remote repository answers from its cache alone.
package org.talleto.addon.common.utils;

import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RemoteRepo;

public abstract class RemoteRepositoryUtils {

    /**
     * A remote repository that is offline, or a server that is offline, serves from its cache without asking the
     * remote.
     */
    public static boolean shouldDelegateToCache(RemoteRepo remoteRepo) {
        return remoteRepo != null && (remoteRepo.getDescriptor().isOffline() || ContextHelper.get().isOffline());
    }
}
