// Stand-in for the server core: a repository (local, cache, remote or virtual).
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoDescriptor;

public interface Repo {

    String getKey();

    RepoDescriptor getDescriptor();

    /**
     * The item the request asks for, found or not (a remote repository fetches it when needed).
     */
    org.talleto.fs.RepoResource getInfo(org.talleto.request.DownloadRequestContext context);

    /**
     * The stream of a resource this repository found.
     */
    org.talleto.resource.ResourceStreamHandle getResourceStreamHandle(org.talleto.request.DownloadRequestContext context,
            org.talleto.fs.RepoResource resource)
            throws java.io.IOException, org.talleto.api.repo.exception.RepoRejectException;

    default boolean isReal() {
        return getDescriptor().isReal();
    }

    default boolean isLocal() {
        return getDescriptor() instanceof org.talleto.descriptor.repo.LocalRepoDescriptor;
    }

    default boolean isCache() {
        return false;
    }
}
