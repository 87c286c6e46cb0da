// Stand-in for the server core: the repositories and their configuration.
package org.talleto.api.repo;

import java.util.List;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;

public interface RepositoryService {

    /**
     * A local repository, or a remote repository's cache ("<remote key>-cache"); null if none.
     */
    LocalRepoDescriptor localOrCachedRepoDescriptorByKey(String key);

    LocalRepoDescriptor localRepoDescriptorByKey(String key);

    RemoteRepoDescriptor remoteRepoDescriptorByKey(String key);

    VirtualRepoDescriptor virtualRepoDescriptorByKey(String key);

    /**
     * Any repository of the key (local, cache, remote or virtual); null if none.
     */
    RepoDescriptor repoDescriptorByKey(String key);

    List<RepoDescriptor> getAllRepoDescriptors();
}
