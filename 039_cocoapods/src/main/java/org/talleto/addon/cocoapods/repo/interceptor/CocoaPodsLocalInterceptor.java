/*
 * Keeps the CocoaPods index of local repositories in step with storage events. After a pod file is
 * created, deleted, moved or copied, it calls the CocoaPods addon to add or remove that pod. In a
 * cache repo it asks the addon to cache the pod's properties instead. After an import it starts a
 * reindex of the whole repo. Every event first passes the same checks: the item is a pod file
 * outside ".specs" in a CocoaPods repo.
 */
package org.talleto.addon.cocoapods.repo.interceptor;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cocoapods.CocoaPodsAddon;
import org.talleto.addon.cocoapods.util.PodsUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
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
import org.jalrenor.repomd.util.PathUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CocoaPodsLocalInterceptor extends StorageInterceptorAdapter
        implements StorageAggregationInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repoService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // Checked first: a local CocoaPods repo indexes the pod, and only otherwise is the
        // cache-repo check tried.
        if (shouldCalculateMetadata(fsItem)) {
            addonsManager.addonByType(CocoaPodsAddon.class).addPod((FileInfo) fsItem.getInfo());

        } else if (shouldCacheProperties(fsItem)) {
            addonsManager.addonByType(CocoaPodsAddon.class).cachePodProperties((FileInfo) fsItem.getInfo());
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // The item's properties are passed on because the pod's file info alone may not carry what
        // removal needs.
        if (shouldCalculateMetadata(fsItem)) {
            addonsManager.addonByType(CocoaPodsAddon.class).removePod((FileInfo) fsItem.getInfo(), fsItem.getProperties());
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        // The target is indexed after the transaction commits, not at once.
        if (shouldCalculateMetadata(targetItem)) {
            addonsManager.addonByType(CocoaPodsAddon.class).addPodAfterCommit((FileInfo) targetItem.getInfo());
        }

        // A move inside one repository keeps the pod indexed, so the source is removed only when
        // the repo keys differ, ignoring case. E.g. "Pods" to "pods" counts as the same repo.
        if (shouldCalculateMetadata(sourceItem) &&
                !sourceItem.getRepoKey().equalsIgnoreCase(targetItem.getRepoKey())) {
            addonsManager.addonByType(CocoaPodsAddon.class).removePod((FileInfo) sourceItem.getInfo(), sourceItem.getProperties());
        }
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        if (shouldCalculateMetadata(targetItem)) {
            addonsManager.addonByType(CocoaPodsAddon.class).addPodAfterCommit((FileInfo) targetItem.getInfo());
        }
    }

    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(rootRepoPath.getRepoKey());
        // Only CocoaPods local repos are reindexed; the reindex runs asynchronously for the whole
        // repo key.
        if (descriptor != null && descriptor.getType().equals(RepoType.CocoaPods)) {
            addonsManager.addonByType(CocoaPodsAddon.class).reindexAsync(rootRepoPath.getRepoKey());
        }
    }

    private boolean shouldCacheProperties(VfsItem item) {
        // Uses the lookup that also returns cache repos, unlike shouldCalculateMetadata, and then
        // requires the repo to be a cache.
        LocalRepoDescriptor descriptor = repoService.localOrCachedRepoDescriptorByKey(item.getRepoKey());
        return  validForMetadataCalculation(item, descriptor) &&  descriptor.isCache();

    }

    private boolean shouldCalculateMetadata(VfsItem item) {
        return  validForMetadataCalculation(
                item,
                repoService.localRepoDescriptorByKey(item.getRepoKey()));
    }

    private boolean validForMetadataCalculation(VfsItem item, RepoDescriptor descriptor) {
        if (item.isFile()) {
            RepoPath repoPath = item.getRepoPath();
            // Files under a top-level ".specs" folder, in any case, are the index itself and are
            // never treated as pods.
            if (PodsUtils.isPodFile(repoPath.getPath()) &&
                    !PathUtils.getFirstPathElement(repoPath.getPath()).equalsIgnoreCase(".specs")){
                // A null descriptor means the lookup found no repo of that kind, so the item is
                // rejected.
                return descriptor != null && descriptor.getType().equals(RepoType.CocoaPods);
            }
        }
        return false;
    }
}
