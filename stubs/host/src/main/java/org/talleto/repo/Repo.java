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

    /**
     * The item of a request made with no client behind it.
     */
    default org.talleto.fs.RepoResource getInfo(org.talleto.request.InternalRequestContext context) {
        return getInfo(new org.talleto.request.DownloadRequestContext(context.getRequest()));
    }

    default boolean isCache() {
        return false;
    }

    /**
     * Whether the repository stores or fetches items itself (not a virtual).
     */
    default boolean isReal() {
        return this instanceof RealRepo;
    }

    default boolean isLocal() {
        return false;
    }
}
