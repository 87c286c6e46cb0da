/*
 * Declares the PyPI index operations: queueing single items for addition or removal, indexing or
 * reindexing a whole repository either synchronously or asynchronously, and reading package
 * metadata from a file. It extends ReloadableBean, so it takes part in the reloadable bean
 * lifecycle.
 */
package org.talleto.addon.pypi;

import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.spring.ReloadableBean;
import org.jalrenor.repomd.pypi.model.PypiMetadata;

public interface  PypiService extends ReloadableBean {
    void addToIndex(VfsItem item, MutableStatusHolder statusHolder);
    void removeFromIndex(VfsItem item, MutableStatusHolder statusHolder);

    void indexRepo(RepoPath rootRepoPath, MutableStatusHolder statusHolder, boolean async);

    void reindexRepo(LocalRepoDescriptor descriptor, boolean async);

    /**
     * Get Pypi metadata from package file
     *
     * @param packagePath - RepoPath of package
     * @return Package metadata
     */
    PypiMetadata getPypiMetadata(RepoPath packagePath);
}
