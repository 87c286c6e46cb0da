// Stand-in for the server core: the repositories and their stored items, as the add-ons see them.
package org.talleto.api.repo;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.resource.ResourceStreamHandle;

import java.io.InputStream;
import java.util.List;

public interface RepositoryService {

    /**
     * Any repository's configuration (local, cache, remote or virtual), null when there is none.
     */
    RepoDescriptor repoDescriptorByKey(String key);

    LocalRepoDescriptor localOrCachedRepoDescriptorByKey(String key);

    RemoteRepoDescriptor remoteRepoDescriptorByKey(String key);

    VirtualRepoDescriptor virtualRepoDescriptorByKey(String key);

    List<RepoDescriptor> getAllRepoDescriptors();

    boolean exists(RepoPath repoPath);

    /**
     * The stored file, null when there is none.
     */
    FileInfo getFileInfo(RepoPath repoPath);

    List<ItemInfo> getChildren(RepoPath folder);

    /**
     * Stores the content at the path (storage events follow).
     */
    FileInfo deploy(RepoPath repoPath, InputStream content);

    /**
     * Deletes the file or folder (storage events follow).
     */
    BasicStatusHolder undeploy(RepoPath repoPath);

    /**
     * The content of a stored file.
     */
    ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath);
}
