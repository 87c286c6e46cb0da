/*
 * Storage hook that hands a file to GoService.index after the file is created, copied or moved
 * into a local repository of Go type, provided its name ends in the MOD or ZIP extension.
 * afterMove and afterCopy both send the target item through copyMoveAction, while afterCreate runs
 * the same checks inline. The source item, properties and context arguments are ignored. Folders
 * and items that are not MutableVfsFile are skipped.
 */
package org.talleto.addon.go.repo.local;

import org.talleto.addon.go.GoService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.jalrenor.repomd.go.model.GoFileType;
import org.springframework.beans.factory.annotation.Autowired;

public class GoLocalInterceptor extends StorageInterceptorAdapter {

    private RepositoryService repoService;
    private GoService goService;

    @Autowired
    public GoLocalInterceptor(
            RepositoryService repoService, GoService goService) {
        this.repoService = repoService;
        this.goService = goService;
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
                          Properties properties, InterceptorMoveCopyContext moveCopyContext) {
        copyMoveAction(targetItem, statusHolder);
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
                          Properties properties, InterceptorMoveCopyContext moveCopyContext) {
        copyMoveAction(targetItem, statusHolder);
    }

    private void copyMoveAction(VfsItem targetItem, MutableStatusHolder statusHolder) {
        // The cast below and the index call need a MutableVfsFile, so any other item returns
        // early.
        if (!(targetItem instanceof MutableVfsFile)) {
            return;
        }
        MutableVfsFile target = (MutableVfsFile) targetItem;
        // The descriptor is looked up from the target's repository key, not the source's. A move
        // out of a Go repository into a non-Go repository therefore indexes nothing.
        LocalRepoDescriptor trgDesc = repoService.localRepoDescriptorByKey(target.getRepoKey());
        if (shouldTakeAction(targetItem, trgDesc)) {
            goService.index(target, statusHolder);
        }
    }

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext createContext) {
        if (!(fsItem instanceof MutableVfsFile)) {
            return;
        }
        MutableVfsFile file = (MutableVfsFile) fsItem;
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(file.getRepoKey());
        if (shouldTakeAction(file, descriptor)) {
            goService.index(file, statusHolder);
        }
    }


    /**
     * A null descriptor means no action is taken.
     */
    private boolean isEnableGoSupport(RepoDescriptor descriptor) {
        return descriptor != null && descriptor.getType().equals(RepoType.Go);
    }

    private boolean isGoFile(String fileName) {
        // Only the end of the name is checked, so the extension must be the final suffix.
        return fileName.endsWith(GoFileType.MOD.extension) || fileName.endsWith(GoFileType.ZIP.extension);
    }

    /**
     * All three conditions must hold. For example, a file named README.md in a Go repository fails
     * isGoFile and is not indexed.
     */
    private boolean shouldTakeAction(VfsItem targetItem, LocalRepoDescriptor trgDesc) {
        return targetItem.isFile() && isEnableGoSupport(trgDesc) && isGoFile(targetItem.getName());
    }

}
