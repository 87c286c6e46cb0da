/*
 * Keeps the PyPI index of local repositories in step with storage events. Each after-event hook
 * first passes the affected item through shouldTakeAction. Only files with a supported extension
 * in a local repo of type Pypi reach the PyPI service's add or remove calls. A move removes the
 * source before adding the target, while a copy adds only the target. After a repository import,
 * the whole imported path is reindexed in one call instead of item by item.
 */
package org.talleto.addon.pypi.repo;

import org.talleto.addon.pypi.PypiService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Intercepts local repositories for indexing
 */
public class PypiLocalInterceptor extends StorageInterceptorAdapter implements StorageAggregationInterceptor {

    @Autowired
    private PypiService pypiService;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        if (shouldTakeAction(fsItem)) {
            pypiService.addToIndex(fsItem, statusHolder);
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (shouldTakeAction(fsItem)) {
            pypiService.removeFromIndex(fsItem, statusHolder);
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        // Source and target are checked separately. A move between a Pypi repo and a repo of
        // another type therefore updates only the Pypi side of the index.
        if (shouldTakeAction(sourceItem)) {
            pypiService.removeFromIndex(sourceItem, statusHolder);
        }
        if (shouldTakeAction(targetItem)) {
            pypiService.addToIndex(targetItem, statusHolder);
        }
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        // The source stays where it is on a copy, so its index entry is left unchanged.
        if (shouldTakeAction(targetItem)) {
            pypiService.addToIndex(targetItem, statusHolder);
        }
    }

    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        LocalRepoDescriptor localRepoDescriptor = repositoryService.localRepoDescriptorByKey(rootRepoPath.getRepoKey());
        // A key that does not resolve to a local descriptor ends the import hook without indexing.
        if (localRepoDescriptor == null) {
            return;
        }
        if (localRepoDescriptor.getType().equals(RepoType.Pypi)) {
            this.pypiService.indexRepo(rootRepoPath, status, true);
        }
    }

    private boolean shouldTakeAction(VfsItem item) {
        // Folders and unsupported extensions are rejected before any repository lookup is made.
        if (!item.isFile() || PypiNaming.isNotSupportedExtension(item.getPath())) {
            return false;
        }
        RepoDescriptor repoDescriptor = repositoryService.localRepoDescriptorByKey(item.getRepoKey());
        // The lookup is by local key, so a null descriptor means the item's repo is not a known
        // local repo, and no index change is made.
        return repoDescriptor != null && repoDescriptor.getType().equals(RepoType.Pypi);
    }
}
