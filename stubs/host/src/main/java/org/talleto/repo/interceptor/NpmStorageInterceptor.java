// Stand-in for the server core: its storage interceptor for npm repositories, which hands a deployed or deleted
// package tarball to the npm add-on (through the add-on manager, so the licence check stays in force).
package org.talleto.repo.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.npm.NpmAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;

import java.util.Collections;

@Component
public class NpmStorageInterceptor implements StorageInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        if (isNpmTarball(item)) {
            addonsManager.addonByType(NpmAddon.class).addNpmPackage((FileInfo) item, Collections.emptySet());
        }
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        if (isNpmTarball(item)) {
            addonsManager.addonByType(NpmAddon.class).removeNpmPackage((FileInfo) item, Collections.emptySet());
        }
    }

    private boolean isNpmTarball(ItemInfo item) {
        if (!(item instanceof FileInfo) || !item.getName().endsWith(".tgz")) {
            return false;
        }
        RepoDescriptor descriptor = repositoryService.localOrCachedRepoDescriptorByKey(item.getRepoKey());
        return descriptor != null && RepoType.Npm.equals(descriptor.getType());
    }
}
