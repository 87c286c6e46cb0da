package org.talleto.addon.opkg.trashable;

import org.talleto.addon.opkg.OpkgUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.service.trash.NonTrashableItem;
import org.jalrenor.client.util.PathUtils;

/**
 * Opkg trash-can checker. Indicates if a given file should skip trash or not.
 *
 */
public class OpkgNonTrashable implements NonTrashableItem {

    /**
     * Only OPKG metadata files that can be regenerated are skipping trash
     *
     * @param repo     The repository holding the item to delete
     * @param fullPath The full path of the item to delete
     * @return true if the item should skip the trash can
     */
    @Override
    public boolean skipTrash(LocalRepoDescriptor repo, String fullPath) {
        return OpkgUtils.isEnableOpkgSupport(repo) && isExpirable(fullPath);
    }

    private boolean isExpirable(String fullPath) {
        // Only the file name is tested, so the directory part of the path never changes the
        // result.
        return OpkgUtils.isExpirable(PathUtils.getFileName(fullPath));
    }

}
