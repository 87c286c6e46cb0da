/*
 * Keeps a Conda repository's package index in step with package files as storage events happen.
 * Each callback passes the affected item through shouldTakeAction, which accepts only files whose
 * path ends in tar.bz2 or conda and whose repository key resolves to a local Conda repository.
 * Accepted items go to the CondaAddon's addCondaPackage or removeCondaPackage. Creates, copies and
 * imports add the item, deletes remove it, and moves do both. The class holds no mutable state
 * beyond the injected services and a fixed list of two repodata file names.
 */
package org.talleto.addon.conda.repo.interceptor;

import com.google.common.collect.Lists;

import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.conda.CondaAddon;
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

/**
 * If a Conda package is added, removed, copied or moved we ask the Conda addon to recalculate the repodata.json file
 */
public class CondaMetadataInterceptor extends StorageInterceptorAdapter implements ImportInterceptor {


    /**
     * File names matched by isRepoDataJson, compared against the item's name only and not its
     * folder.
     */
    private final List<String> repoDataFileNames = Lists.newArrayList("repodata.json", "current_repodata.json");
    private AddonsManager addonsManager;
    private RepositoryService repositoryService;

    @Autowired
    public CondaMetadataInterceptor(AddonsManager addonsManager,
            RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        this.addonsManager = addonsManager;
    }

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // Items named repodata.json or current_repodata.json are not fed back to the addon as
        // packages.
        if (shouldTakeAction(fsItem) && !isRepoDataJson(fsItem)) {
            addonsManager.addonByType(CondaAddon.class).addCondaPackage(fsItem);
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // A delete raised as part of a move is skipped because afterMove already removes the
        // source entry, so the package is removed only once.
        if (shouldTakeAction(fsItem) && !ctx.isTriggeredByMove()) {
            addonsManager.addonByType(CondaAddon.class).removeCondaPackage(fsItem);
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder, Properties properties,
            InterceptorMoveCopyContext moveCtx) {
        // Each end is handled on its own: the source entry is removed when the source is a Conda
        // package file in a local Conda repo, and the target is added when the target is one.
        if (shouldTakeAction(sourceItem)) {
            addonsManager.addonByType(CondaAddon.class).removeCondaPackage(sourceItem);
        }
        if (shouldTakeAction(targetItem)) {
            addonsManager.addonByType(CondaAddon.class).addCondaPackage(targetItem);
        } else {
            return;
        }
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder, Properties properties,
            InterceptorMoveCopyContext ctx) {
        // A copy leaves the source in place, so only the target entry is added.
        if (shouldTakeAction(targetItem)) {
            addonsManager.addonByType(CondaAddon.class).addCondaPackage(targetItem);
        }
    }

    @Override
    public void afterImport(VfsItem fsItem, MutableStatusHolder statusHolder) {
        if (shouldTakeAction(fsItem)) {
            addonsManager.addonByType(CondaAddon.class).addCondaPackage(fsItem);
        }
    }


    /**
     * Checks run from cheapest to costliest: folders are rejected first, then non-package paths,
     * and only then is the repository descriptor looked up. The lookup is against local
     * descriptors, so a null result or a non-Conda type both give false.
     */
    boolean shouldTakeAction(VfsItem item) {
        if (item.isFile()) {
            RepoPath repoPath = item.getRepoPath();
            if (isCondaPackage(repoPath.getPath())) {
                RepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(repoPath.getRepoKey());
                if (descriptor != null && RepoType.Conda.equals(descriptor.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isRepoDataJson(VfsItem fsItem) {
        // A null info returns false instead of throwing.
        return fsItem.getInfo() != null && repoDataFileNames.contains(fsItem.getInfo().getName());
    }

    boolean isCondaPackage(String path) {
        // For example, "linux-64/numpy-1.0-0.tar.bz2" and "noarch/pkg-1.0-0.conda" both return
        // true, while "linux-64/repodata.json" returns false, as does a null path.
        return path != null && (path.endsWith("tar.bz2") || path.endsWith("conda"));
    }
}
