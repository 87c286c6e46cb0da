/*
 * Storage interceptor that vetoes copying or moving a file into a Conan local repository unless
 * the target path, excluding the repository key, equals the source path. Folders, non-Conan
 * targets and the "_system_" user pass without the check.
 */
package org.talleto.addon.conan.interceptor;

import org.talleto.api.security.AuthorizationService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ConanLocalInterceptor extends StorageInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(ConanLocalInterceptor.class);

    @Autowired
    private InternalRepositoryService repositoryService;
    @Autowired
    private AuthorizationService authorizationService;

    @Override
    public boolean isCopyOrMoveAllowed(VfsItem sourceItem, RepoPath targetPath, MutableStatusHolder status) {
        LocalRepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(targetPath.getRepoKey());
        // A key with no local descriptor, such as a non-local target, counts as Generic, so the
        // Conan check is skipped and the operation is allowed.
        RepoType targetRepoType = descriptor != null ? descriptor.getType() : RepoType.Generic;

        // Only files are checked, so moving a folder to a different path in a Conan repository is
        // still allowed.
        if (sourceItem.isFile() && RepoType.Conan.equals(targetRepoType)) {
            // The system user is not bound to matching paths
            if (!authorizationService.currentUsername().equals("_system_")) {
                RepoPath sourcePath = sourceItem.getRepoPath();
                // Paths are compared without repository keys: moving "a/b/conanfile.py" from one
                // repository to "a/b/conanfile.py" in another passes, while moving it to
                // "x/conanfile.py" fails.
                if (!sourcePath.getPath().equals(targetPath.getPath())) {
                    // The status holder records the message with status 400 and logs it; returning
                    // false then blocks the operation.
                    status.error("Target path '" + targetPath.toPath() + "' for Conan files must match the source path" +
                            "'" + sourcePath.toPath() + "' (excluding repo): ", 400, log);
                    return false;
                }
            }
        }
        return true;
    }
}
