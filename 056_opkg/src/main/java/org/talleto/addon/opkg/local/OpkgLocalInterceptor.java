/*
 * Keeps opkg repository metadata in step with storage events on package files. The create, delete,
 * move and copy hooks first pass each item through shouldCalculateOpkgMetadata, then ask
 * OpkgService to recalculate metadata or record a deletion. A repository import instead
 * recalculates the whole repository through the opkg addon. The filter accepts only a file whose
 * path ends in .ipk, ignoring case, inside a local repository that OpkgUtils reports as having
 * opkg support.
 */
package org.talleto.addon.opkg.local;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.opkg.OpkgAddon;
import org.talleto.addon.opkg.OpkgService;
import org.talleto.addon.opkg.OpkgUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.springframework.beans.factory.annotation.Autowired;

public class OpkgLocalInterceptor extends StorageInterceptorAdapter implements StorageAggregationInterceptor {

    private OpkgService opkgService;
    private RepositoryService repositoryService;
    private AddonsManager addonsManager;

    @Autowired
    public OpkgLocalInterceptor(OpkgService opkgService, RepositoryService repositoryService,
                                AddonsManager addonsManager) {
        this.opkgService = opkgService;
        this.repositoryService = repositoryService;
        this.addonsManager = addonsManager;
    }

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        if (shouldCalculateOpkgMetadata(fsItem)) {
            RepoPath path = fsItem.getRepoPath();
            // The forced cache update runs before the metadata calculation for the same path; the
            // move and copy hooks skip this step and go straight to calculation.
            opkgService.forceCacheUpdate(path);
            opkgService.calculateMetadata(path, true);
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (shouldCalculateOpkgMetadata(fsItem)) {
            opkgService.artifactDeleted(fsItem);
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
                          Properties properties, InterceptorMoveCopyContext ctx) {
        // Each side is checked on its own and the target comes first, so a move from a non-opkg
        // repository into an opkg one only calculates, and a move out of one only records the
        // deletion.
        if (shouldCalculateOpkgMetadata(targetItem)) {
            opkgService.calculateMetadata(targetItem.getRepoPath(), true);
        }
        if (shouldCalculateOpkgMetadata(sourceItem)) {
            opkgService.artifactDeleted(sourceItem);
        }
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
                          Properties properties, InterceptorMoveCopyContext ctx) {
        // Only the target is handled, since the source item is still in place after a copy.
        if (shouldCalculateOpkgMetadata(targetItem)) {
            opkgService.calculateMetadata(targetItem.getRepoPath(), true);
        }
    }

    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        // The lookup covers local repositories only, so a key with no local descriptor gives null
        // and the import is ignored. Unlike the per-item filter, this tests the repository type
        // directly instead of asking OpkgUtils about opkg support.
        LocalRepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(rootRepoPath.getRepoKey());
        if (descriptor != null && descriptor.getType().equals(RepoType.Opkg)) {
            OpkgAddon opkgAddon = addonsManager.addonByType(OpkgAddon.class);
            // we should forcefully re-calculate metadata of the OPKG repo after import
            opkgAddon.recalculateEntireRepo(rootRepoPath.getRepoKey(), null, true, true);
        }
    }

    private boolean shouldCalculateOpkgMetadata(VfsItem item) {
        if (!item.isFile()) {
            return false;
        }
        RepoPath repoPath = item.getRepoPath();
        // The path is lower-cased before the test, so "tool.IPK" qualifies; a folder named "x.ipk"
        // has already been rejected by the file check.
        if (!repoPath.getPath().toLowerCase().endsWith("." + "ipk")) {
            return false;
        }

        String repoKey = repoPath.getRepoKey();
        // The descriptor can be null for a key that is not a local repository; OpkgUtils decides
        // how that case is answered.
        LocalRepoDescriptor repoDescriptor = repositoryService.localRepoDescriptorByKey(repoKey);
        return OpkgUtils.isEnableOpkgSupport(repoDescriptor);
    }
}
