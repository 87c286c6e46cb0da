// Stand-in for the server core: hands the packages created in or deleted from a Bower repository to the Bower add-on.
package org.talleto.repo.interceptor;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.bower.BowerAddon;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BowerStorageInterceptor implements StorageInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        BowerAddon bowerAddon = addonsManager.addonByType(BowerAddon.class);
        if (isBowerRepo(item) && bowerAddon.isBowerFile(item.getRelPath())) {
            bowerAddon.handleAddAfterCommit((FileInfo) item, null);
        }
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        BowerAddon bowerAddon = addonsManager.addonByType(BowerAddon.class);
        if (isBowerRepo(item) && bowerAddon.isBowerFile(item.getRelPath())) {
            bowerAddon.removeBowerPackage((FileInfo) item);
        }
    }

    private boolean isBowerRepo(ItemInfo item) {
        RepoDescriptor descriptor = repositoryService.repoDescriptorByKey(item.getRepoKey());
        return !item.isFolder() && descriptor != null && descriptor.getType() == RepoType.Bower;
    }
}
