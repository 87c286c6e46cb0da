// Stand-in for the server core: told by the storage after an item is created, deleted, moved or copied, and before it
// is deleted (the core's storage events).
package org.talleto.repo.interceptor;

import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

public interface StorageInterceptor {

    /**
     * Asked before a file is moved or copied to the target; false (with the reason in the status) refuses it.
     */
    default boolean isCopyOrMoveAllowed(org.talleto.sapi.fs.VfsItem sourceItem, org.talleto.repo.RepoPath targetPath,
            MutableStatusHolder statusHolder) {
        return true;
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
