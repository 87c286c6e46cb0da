// Stand-in for the server core: a repository that stores or fetches items itself (local, cache or remote).
package org.talleto.repo;

import org.talleto.descriptor.repo.RealRepoDescriptor;

public interface RealRepo<T extends RealRepoDescriptor> extends Repo {

    @Override
    T getDescriptor();

    default boolean isBlackedOut() {
        return getDescriptor().isBlackedOut();
    }

    default boolean isLocal() {
        return getDescriptor().isLocal();
    }

    /**
     * Whether a virtual repository asks this one first (setting repo.<key>.priorityResolution).
     */
    default boolean isPriorityResolution() {
        return Boolean.parseBoolean(org.talleto.common.ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("repo." + getKey() + ".priorityResolution", "false"));
    }
}
