// Stand-in for the server core: its storage interceptor for YUM repositories, which asks the YUM add-on (through the
// add-on manager, so the licence check stays in force) to recalculate the metadata of the folder at the repository's
// YUM root depth when an RPM is deployed there or deleted, for local repositories that calculate automatically.
package org.talleto.repo.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.yum.YumAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@Component
public class YumStorageInterceptor implements StorageInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        requestCalculation(item);
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        requestCalculation(item);
    }

    private void requestCalculation(ItemInfo item) {
        if (!(item instanceof FileInfo) || !item.getName().endsWith(".rpm")) {
            return;
        }
        LocalRepoDescriptor repo = repositoryService.localRepoDescriptorByKey(item.getRepoKey());
        if (repo == null || !RepoType.YUM.equals(repo.getType()) || !repo.isCalculateYumMetadata()) {
            return;
        }
        String[] folders = item.getRelPath().split("/");
        if (folders.length - 1 < repo.getYumRootDepth()) {
            return;
        }
        RepoPath root = RepoPathFactory.create(repo.getKey(),
                String.join("/", java.util.Arrays.copyOf(folders, repo.getYumRootDepth())));
        addonsManager.addonByType(YumAddon.class).requestRpmMetadataCalculation(repo, null, true, root);
    }
}
