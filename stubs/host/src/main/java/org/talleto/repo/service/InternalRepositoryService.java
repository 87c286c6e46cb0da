// Stand-in for the server core: the repositories themselves, for the server's own use.
package org.talleto.repo.service;

import java.io.IOException;

import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;

public interface InternalRepositoryService extends RepositoryService {

    RemoteRepo remoteRepositoryByKey(String key);

    /**
     * A local repository, or a remote repository's cache; null if none.
     */
    LocalRepo localOrCachedRepositoryByKey(String key);

    /**
     * The stream of a resource the remote repository found (from its cache).
     */
    ResourceStreamHandle getResourceStreamHandle(DownloadRequestContext context, RemoteRepo repo, RepoResource resource)
            throws IOException;
}
