// Stand-in for the server core: its storage interceptor for NuGet repositories, which hands a deployed package to the
// NuGet add-on to index and cache, and tells it of a deleted one (through the add-on manager, so the licence check
// stays in force).
package org.talleto.repo.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.NuGetAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

@Component
public class NuGetStorageInterceptor implements StorageInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        if (isNuPkg(item)) {
            addonsManager.addonByType(NuGetAddon.class).extractNuPkgInfo((FileInfo) item, statusHolder, true);
        }
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder, Properties properties) {
        if (isNuPkg(item)) {
            addonsManager.addonByType(NuGetAddon.class).removeNuPkgFromRepoCache(item.getRepoPath(),
                    properties.getFirst("nuget.id"), properties.getFirst("nuget.version"));
        }
    }

    private boolean isNuPkg(ItemInfo item) {
        if (!(item instanceof FileInfo) || !item.getName().endsWith(".nupkg")) {
            return false;
        }
        RepoDescriptor descriptor = repositoryService.localOrCachedRepoDescriptorByKey(item.getRepoKey());
        return descriptor != null && RepoType.NuGet.equals(descriptor.getType());
    }
}
