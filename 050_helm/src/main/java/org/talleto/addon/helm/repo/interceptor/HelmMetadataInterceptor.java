/*
 * Keeps Helm chart metadata in step with storage events by passing `.tgz` files in local Helm
 * repositories to the Helm addon. Create, import and copy events add the affected file, and delete
 * events remove it. A move removes the source and adds the target. Every event first goes through
 * `shouldTakeAction`, which checks the item kind, the file suffix and the repository type.
 */
package org.talleto.addon.helm.repo.interceptor;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.helm.HelmAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.ImportInterceptor;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.springframework.beans.factory.annotation.Autowired;

public class HelmMetadataInterceptor extends StorageInterceptorAdapter implements ImportInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        if (shouldTakeAction(fsItem)) {
            // The addon is looked up on each event rather than stored in a field.
            addonsManager.addonByType(HelmAddon.class).addHelmPackage(fsItem);
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (shouldTakeAction(fsItem)) {
            addonsManager.addonByType(HelmAddon.class).removeHelmPackage(fsItem);
        }
    }

    @Override
    public void afterMove(
            VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder, Properties properties,
            InterceptorMoveCopyContext ctx) {
        // Each side of a move is checked on its own. A chart moved from a Helm repo to a non-Helm
        // repo is only removed, and one moved the other way is only added.
        if (shouldTakeAction(sourceItem)) {
            addonsManager.addonByType(HelmAddon.class).removeHelmPackage(sourceItem);
        }
        if (shouldTakeAction(targetItem)) {
            addonsManager.addonByType(HelmAddon.class).addHelmPackage(targetItem);
        }
    }

    @Override
    public void afterCopy(
            VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder, Properties properties,
            InterceptorMoveCopyContext ctx) {
        // A copy leaves the source where it was, so only the target is indexed.
        if (shouldTakeAction(targetItem)) {
            addonsManager.addonByType(HelmAddon.class).addHelmPackage(targetItem);
        }
    }

    @Override
    public void afterImport(VfsItem fsItem, MutableStatusHolder statusHolder) {
        if (shouldTakeAction(fsItem)) {
            addonsManager.addonByType(HelmAddon.class).addHelmPackage(fsItem);
        }
    }

    /**
     * Returns true only for a file whose path ends in `.tgz` and whose repository key resolves to
     * a local repository descriptor of type Helm. Folders and other suffixes return false without
     * a repository lookup.
     */
    private boolean shouldTakeAction(VfsItem fsItem) {
        if (fsItem.isFile()) {
            RepoPath repoPath = fsItem.getRepoPath();
            String itemPath = repoPath.getPath();
            if (isHelmChartFile(itemPath)) {
                String repoKey = repoPath.getRepoKey();
                RepoDescriptor repoDescriptor = repositoryService.localRepoDescriptorByKey(repoKey);
                // If the key has no local descriptor, for example a remote or virtual repo, the
                // lookup gives null and the item is ignored.
                return repoDescriptor != null && RepoType.Helm.equals(repoDescriptor.getType());
            }
        }
        return false;
    }

    private boolean isHelmChartFile(String filePath) {
        return filePath.endsWith(".tgz");
    }
}
