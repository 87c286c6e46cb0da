/*
 * Keeps the CRAN package index of local CRAN repositories in step with storage events by asking
 * the CRAN addon to add or remove packages. Every callback filters through shouldTakeAction, which
 * accepts only files outside Archive folders that the addon recognizes as binary or source
 * packages, plus temp files on create and import, whose repository key resolves to a local CRAN
 * descriptor. A move is handled in afterMove, so the delete fired by that move is ignored.
 */
package org.talleto.addon.cran.repo.interceptor;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cran.CranAddon;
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
import org.springframework.stereotype.Component;

@Component
public class CranMetadataInterceptor extends StorageInterceptorAdapter implements ImportInterceptor {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // Temp files count here, but items created by the _system_ user are not added, and neither
        // are items with no info to say who created them.
        if (shouldTakeAction(fsItem, true) && notCreatedBySystem(fsItem)) {
            addonsManager.addonByType(CranAddon.class).addCranPackage(fsItem);
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // A delete caused by a move is skipped because afterMove already removes the source and
        // indexes the target.
        if (shouldTakeAction(fsItem, false) && !ctx.isTriggeredByMove()) {
            // We don't remove packages from Archive
            addonsManager.addonByType(CranAddon.class).removeCranPackage(fsItem);
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
          Properties properties, InterceptorMoveCopyContext ctx) {

        // Source and target are checked separately, so a move out of a CRAN repo only removes, and
        // a move into one only adds.
        if (shouldTakeAction(sourceItem, false) && !isArchivePath(targetItem.getRepoPath().getPath())) {
            // We don't remove packages from Archive
            addonsManager.addonByType(CranAddon.class).removeCranPackage(sourceItem);
        }

        if (shouldTakeAction(targetItem, false) && !isFromTemp(sourceItem)) {
            // We don't add packages from Temp
            addonsManager.addonByType(CranAddon.class).addCranPackage(targetItem);
        }
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
          org.talleto.md.Properties properties, InterceptorMoveCopyContext ctx) {
        // Temp files are not indexed on copy, only binary and source package files.
        if (shouldTakeAction(targetItem, false)) {
            addonsManager.addonByType(CranAddon.class).addCranPackage(targetItem);
        }
    }

    @Override
    public void afterImport(VfsItem fsItem, MutableStatusHolder statusHolder) {
        if (shouldTakeAction(fsItem, true)) {
            addonsManager.addonByType(CranAddon.class).addCranPackage(fsItem);
        }
    }

    /**
     * The repository lookup runs only after the file and name checks pass, and a key with no local
     * descriptor gives false.
     */
    private boolean shouldTakeAction(VfsItem item, boolean includeTempFiles) {
        if (item.isFile()) {
            RepoPath repoPath = item.getRepoPath();
            if (isCranPackageFile(repoPath.getPath(), includeTempFiles)) {
                RepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(repoPath.getRepoKey());
                return descriptor != null && RepoType.CRAN.equals(descriptor.getType());
            }
        }
        return false;
    }

    private boolean isCranPackageFile(String path, boolean includeTempFiles) {
        if (isArchivePath(path)) {
            // We don't index files in Archive
            return false;
        }

        CranAddon cranAddon = addonsManager.addonByType(CranAddon.class);
        return cranAddon.isCranBinaryFile(path)
              || cranAddon.isCranSourceFile(path)
              || (includeTempFiles && cranAddon.isCranTempFile(path));
    }

    private boolean isArchivePath(String path) {
        // Matches only when Archive sits between two slashes, e.g.
        // cran/src/contrib/Archive/foo/foo_1.0.tar.gz.
        return path.contains("/Archive/");
    }

    private boolean isCranTempFile(String filePath) {
        return addonsManager.addonByType(CranAddon.class).isCranTempFile(filePath);
    }

    private boolean notCreatedBySystem(VfsItem fsItem) {
        return fsItem.getInfo() != null && !"_system_".equals(fsItem.getInfo().getCreatedBy());
    }

    private boolean isFromTemp(VfsItem sourceItem) {
        return isCranTempFile(sourceItem.getPath());
    }
}
