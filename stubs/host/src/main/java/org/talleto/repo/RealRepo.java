// Stand-in for the server core: a repository that stores or fetches items itself (local, cache or remote).
package org.talleto.repo;

import org.talleto.descriptor.repo.RealRepoDescriptor;

public interface RealRepo<T extends RealRepoDescriptor> extends Repo {

    @Override
    T getDescriptor();

    /**
     * The content of a resource this repository found (a remote's from its cache).
     */
    default org.talleto.resource.ResourceStreamHandle getResourceStreamHandle(
            org.talleto.request.DownloadRequestContext context, org.talleto.fs.RepoResource resource)
            throws java.io.IOException, org.talleto.api.repo.exception.RepoRejectException {
        return org.talleto.api.context.ContextHelper.get().beanForType(
                org.talleto.repo.service.InternalRepositoryService.class)
                .getResourceStreamHandle(resource.getResponseRepoPath());
    }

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
