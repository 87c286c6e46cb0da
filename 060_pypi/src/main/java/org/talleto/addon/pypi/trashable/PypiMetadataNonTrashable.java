package org.talleto.addon.pypi.trashable;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.trash.NonTrashableItem;

/**
 * Pypi-metadata non Trashable implementation. Do not put the following under trash:
 * *.html files (index) under the .pypi folder of a PyPI repository.
 *
 * @see org.talleto.repo.service.trash.NonTrashableItem
 */

public class PypiMetadataNonTrashable implements NonTrashableItem {

    /**
     * Check if input parameters match the item non Trashable conditions.
     *
     * @param localRepoDescriptor a descriptor of a local repository that will be cleaned up
     * @param relPath path relative to repository
     * @return true if an item can be permanently deleted, false otherwise
     */

    @Override
    public boolean skipTrash(LocalRepoDescriptor localRepoDescriptor, String relPath) {
        boolean isPypi = RepoType.Pypi.equals(localRepoDescriptor.getType());
        // This is a plain string prefix test, so any path whose text starts with ".pypi" matches,
        // not only entries inside that folder.
        boolean isPypiMetadataFile = relPath.startsWith(".pypi");

        // All three conditions must hold. For example, ".pypi/simple.html" in a Pypi repository
        // skips trash, but ".pypi/data.json" does not.
        return isPypi && isPypiMetadataFile && relPath.endsWith(".html");
    }
}
