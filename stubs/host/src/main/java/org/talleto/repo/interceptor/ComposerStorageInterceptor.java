// Stand-in for the server core: hands the package archives deployed to or about to be deleted from a local Composer
// repository to the Composer add-on (through the add-on manager, so the licence check stays in force).
package org.talleto.repo.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.composer.ComposerAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;

@Component
public class ComposerStorageInterceptor implements StorageInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        ComposerAddon composerAddon = addonsManager.addonByType(ComposerAddon.class);
        if (isComposerPackage(item, composerAddon)) {
            composerAddon.handlePackageDeployment(item.getRepoPath());
        }
    }

    /**
     * Before the delete, while the package's properties are still there.
     */
    @Override
    public void beforeDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        ComposerAddon composerAddon = addonsManager.addonByType(ComposerAddon.class);
        if (isComposerPackage(item, composerAddon)) {
            composerAddon.handlePackageDeletion(item.getRepoPath());
        }
    }

    private boolean isComposerPackage(ItemInfo item, ComposerAddon composerAddon) {
        if (!(item instanceof FileInfo)) {
            return false;
        }
        LocalRepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(item.getRepoKey());
        return descriptor != null && RepoType.Composer.equals(descriptor.getType())
                && composerAddon.isComposerSupportedExtension(item.getName());
    }
}
