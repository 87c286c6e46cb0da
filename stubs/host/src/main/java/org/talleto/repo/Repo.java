// Stand-in for the server core: a repository at run time (local, cache, remote or virtual).
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.request.InternalRequestContext;

public interface Repo<T extends RepoDescriptor> {

    String getKey();

    T getDescriptor();

    boolean isReal();

    boolean isLocal();

    boolean isCache();

    /**
     * The resource the request asks for, found or not (a remote repository fetches it from its URL when needed).
     */
    RepoResource getInfo(InternalRequestContext context);
}
