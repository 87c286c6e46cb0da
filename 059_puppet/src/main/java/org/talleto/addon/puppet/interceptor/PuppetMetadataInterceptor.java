/*
 * Storage interceptor that keeps Puppet metadata in step with file changes: creating a .gz file in
 * a Puppet repository adds that package through PuppetAddon, deleting one removes it, and a
 * repository import reindexes the whole repo. Moves run as a delete at the source followed by a
 * create at the target, and copies as a create at the target only. The repo type is looked up from
 * its descriptor on every event.
 */
package org.talleto.addon.puppet.interceptor;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.puppet.PuppetAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Detects changes in the Puppet repositories and triggers metadata update accordingly
 */
public class PuppetMetadataInterceptor extends StorageInterceptorAdapter
        implements StorageAggregationInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
        if (shouldTakeAction(fsItem)) {
            // update metadata for a new published module version
            PuppetAddon puppetAddon = addonsManager.addonByType(PuppetAddon.class);
            puppetAddon.addPuppetPackage((FileInfo) fsItem.getInfo());
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (shouldTakeAction(fsItem)) {
            // update metadata for a deleted module version
            PuppetAddon puppetAddon = addonsManager.addonByType(PuppetAddon.class);
            puppetAddon.removePuppetPackage((FileInfo) fsItem.getInfo());
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        // Source and target are checked independently, so a move from a non-Puppet repo into a
        // Puppet repo only adds and the reverse only removes; afterDelete never reads its context,
        // so passing null here is harmless.
        afterDelete(sourceItem, statusHolder, null);
        afterCreate(targetItem, statusHolder, new InterceptorCreateContext());
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        // A copy leaves the source unchanged, so only the target needs handling.
        afterCreate(targetItem, statusHolder, new InterceptorCreateContext());
    }

    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        // Reindexes the whole repository named by the import root's key rather than acting on
        // individual paths.
        if (isPuppetRepo(rootRepoPath)) {
            PuppetAddon puppetAddon = addonsManager.addonByType(PuppetAddon.class);
            puppetAddon.reindexPuppetRepo(rootRepoPath.getRepoKey());
        }
    }

    /**
     * @return True if the given item is a file ending with .gz in a puppet repository, false otherwise
     */
    private boolean shouldTakeAction(VfsItem item) {
        // Folders never qualify; a file such as "stdlib-4.0.0.tar.gz" does when its repo is
        // Puppet, and because the suffix test is case-sensitive a name ending in ".GZ" is ignored.
        if (item.isFile()) {
            RepoPath repoPath = item.getRepoPath();
            String path = repoPath.getPath();
            if (path.endsWith(".gz")) {
                return isPuppetRepo(repoPath);
            }
        }

        return false;
    }

    private boolean isPuppetRepo(RepoPath repoPath) {
        String repoKey = repoPath.getRepoKey();
        // An unknown repo key yields no descriptor, which counts as not Puppet.
        RepoDescriptor repoDescriptor = repositoryService.repoDescriptorByKey(repoKey);
        return repoDescriptor != null && repoDescriptor.getType().equals(RepoType.Puppet);
    }
}
