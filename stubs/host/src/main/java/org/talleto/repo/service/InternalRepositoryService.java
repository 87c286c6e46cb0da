// Stand-in for the server core: the repositories at run time, for the core and the add-ons it trusts.
package org.talleto.repo.service;

import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;

import java.io.InputStream;

public interface InternalRepositoryService extends RepositoryService {

    Repo repositoryByKey(String key);

    LocalRepo localRepositoryByKey(String key);

    /**
     * A local repository, or the cache of a remote one (by the cache's key or the remote's key).
     */
    LocalRepo localOrCachedRepositoryByKey(String key);

    RemoteRepo remoteRepositoryByKey(String key);

    VirtualRepo virtualRepositoryByKey(String key);

    /**
     * The content of a resource that the repository's getInfo found.
     */
    ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, Repo repo, RepoResource resource);

    /**
     * Stores the content at the path without the storage events (for metadata the core computes).
     */
    FileInfo saveFileInternal(RepoPath repoPath, InputStream content);
}
