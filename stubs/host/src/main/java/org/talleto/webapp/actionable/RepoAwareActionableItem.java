// Stand-in for the server core's web UI: an item of the repository browser (a stored file or folder).
package org.talleto.webapp.actionable;

import java.io.Serializable;

import org.talleto.api.context.ContextHelper;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

public interface RepoAwareActionableItem extends Serializable {

    RepoPath getRepoPath();

    /**
     * What is stored at the item's path (the file's info); null when nothing is.
     */
    default ItemInfo getItemInfo() {
        return ContextHelper.get().beanForType(InternalRepositoryService.class).getFileInfo(getRepoPath());
    }
}
