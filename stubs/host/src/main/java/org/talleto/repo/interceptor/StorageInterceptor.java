// Stand-in for the server core: told by the storage before and after an item is created, before it is deleted or
// moved, and after it is deleted, moved or copied (the core's storage events).
package org.talleto.repo.interceptor;

import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

public interface StorageInterceptor {

    /**
     * Asked before an item (a file, or a folder with all under it) is deleted; an error in the status refuses it.
     */
    default void assertDeletePathAllowed(org.talleto.repo.RepoPath repoPath, MutableStatusHolder statusHolder) {
    }

    /**
     * Asked before a repository is removed; an error in the status refuses it.
     */
    default void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder statusHolder) {
    }

    /**
     * Asked before a file is moved or copied to the target; false (with the reason in the status) refuses it.
     */
    default boolean isCopyOrMoveAllowed(org.talleto.sapi.fs.VfsItem sourceItem, org.talleto.repo.RepoPath targetPath,
            MutableStatusHolder statusHolder) {
        return true;
    }

    /**
     * Before a file is stored, with the properties it is deployed with.
     */
    default void beforeCreate(org.talleto.sapi.fs.VfsItem fsItem, MutableStatusHolder statusHolder) {
    }

    /**
     * After a file is stored, as the storage holds it (its properties may still be changed).
     */
    default void afterCreate(org.talleto.sapi.fs.VfsItem fsItem, MutableStatusHolder statusHolder,
            org.talleto.sapi.interceptor.context.InterceptorCreateContext ctx) {
        afterCreate(fsItem.getInfo(), statusHolder);
    }

    /**
     * Before a file is moved to the target path, with the properties it has.
     */
    default void beforeMove(org.talleto.sapi.fs.VfsItem sourceItem, org.talleto.repo.RepoPath targetRepoPath,
            MutableStatusHolder statusHolder, Properties properties) {
    }

    default void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
    }

    /**
     * Before a file is deleted, while it and its properties are still stored.
     */
    default void beforeDelete(ItemInfo item, MutableStatusHolder statusHolder) {
    }

    default void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
    }

    /**
     * After a file is deleted, with the properties it had.
     */
    default void afterDelete(ItemInfo item, MutableStatusHolder statusHolder, Properties properties) {
        afterDelete(item, statusHolder);
    }

    /**
     * After a file is moved, with the properties it had (and that the target now has).
     */
    default void afterMove(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
    }

    /**
     * After a file is copied, with the properties of the source (that the copy has too).
     */
    default void afterCopy(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
    }
}
