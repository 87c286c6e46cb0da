/*
 * Storage hook that runs after an item is created and passes possible cookbook archives to the
 * Chef addon so their metadata is calculated. For each created item, afterCreate looks up the
 * repository descriptor by the item's key. It proceeds only when that repository is a local or
 * cache repository of Chef type and the item is a file whose name passes
 * ChefUtils.isPossiblyChefCookbook. The addon is fetched from AddonsManager on each qualifying
 * call rather than being held in a field.
 */
package org.talleto.addon.chef.repo.interceptor;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.chef.ChefAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.jalrenor.repomd.chef.util.ChefUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Calculates metadata on cookbook upload into Chef repository.
 *
 */
@Component
public class ChefMetadataInterceptor extends StorageInterceptorAdapter {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repoService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // Folders, non-Chef repositories, remote and virtual repositories, and other file names
        // all fall through without any work.
        if(shouldCalculateMetadataForCookbookPackage(fsItem)) {
            ChefAddon chefAddon = addonsManager.addonByType(ChefAddon.class);
            // The cast to FileInfo is backed by the isFile check inside
            // shouldCalculateMetadataForCookbookPackage.
            chefAddon.addCookbook((FileInfo) fsItem.getInfo());
        }
    }

    private boolean shouldCalculateVirtualRepoMetadata(VfsItem fsItem) {
        String repoKey = fsItem.getRepoKey();
        LocalRepoDescriptor localResolveRepo = repoService.localOrCachedRepoDescriptorByKey(repoKey);

        return isRepoChefLocal(localResolveRepo) && fsItem.isFile() && fsItem.getPath().equals(".chef/cookbooks.json");

    }

    private boolean shouldCalculateMetadataForCookbookPackage(VfsItem fsItem) {
        String repoKey = fsItem.getRepoKey();
        LocalRepoDescriptor localResolveRepo = repoService.localOrCachedRepoDescriptorByKey(repoKey);

        return isRepoChefLocal(localResolveRepo) && isPossiblyChefCookbookFile(fsItem);

    }

    /**
     * A null descriptor means the key did not resolve to a local or cached repository, so the item
     * is rejected before its type is read.
     */
    private boolean isRepoChefLocal(LocalRepoDescriptor localResolveRepo) {
        return localResolveRepo != null && (localResolveRepo.isLocal() || localResolveRepo.isCache())
                && RepoType.Chef.equals(localResolveRepo.getType());
    }

    private boolean isPossiblyChefCookbookFile(VfsItem fsItem) {
        return fsItem.isFile() && ChefUtils.isPossiblyChefCookbook(fsItem.getName());
    }
}
