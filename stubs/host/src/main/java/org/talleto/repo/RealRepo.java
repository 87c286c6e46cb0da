// Stand-in for the server core: a repository that stores or fetches files itself (local, cache, remote).
package org.talleto.repo;

import org.talleto.descriptor.repo.RealRepoDescriptor;

public interface RealRepo<T extends RealRepoDescriptor> extends Repo<T> {

    boolean isBlackedOut();

    /**
     * Whether a virtual repository asks this one before its other members.
     */
    boolean isPriorityResolution();
}
