// Stand-in for the server core: a repository that stores or fetches items itself (local, cache or remote).
package org.talleto.repo;

import org.talleto.descriptor.repo.RealRepoDescriptor;

public interface RealRepo extends Repo {

    @Override
    RealRepoDescriptor getDescriptor();

    default boolean isBlackedOut() {
        return getDescriptor().isBlackedOut();
    }

    default boolean isLocal() {
        return getDescriptor().isLocal();
    }
}
