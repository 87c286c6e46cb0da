// Stand-in for the server core: told by the storage after an item is created or deleted (the core's storage events).
package org.talleto.repo.interceptor;

import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;

public interface StorageInterceptor {

    default void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
    }

    default void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
    }
}
