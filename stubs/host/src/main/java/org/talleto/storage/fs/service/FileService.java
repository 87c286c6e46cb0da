// Stand-in for the server core: the stored items of the repositories.
package org.talleto.storage.fs.service;

import org.talleto.repo.RepoPath;

public interface FileService {

    /**
     * The number of files under the folder (at any depth), or 1 for a file, 0 when nothing is there.
     */
    int getFilesCount(RepoPath repoPath);

    /**
     * Whether a file or folder is stored at the path.
     */
    boolean exists(RepoPath repoPath);

    /**
     * The stored item of the path, as its folder lists it; ItemNotFoundException-like IllegalStateException when none.
     */
    default org.talleto.fs.ItemInfo loadItem(RepoPath repoPath) {
        return org.talleto.api.context.ContextHelper.get().getRepositoryService().getChildren(repoPath.getParent())
                .stream().filter(item -> item.getRepoPath().equals(repoPath)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No item " + repoPath));
    }
}
