// Stand-in for the server core: the base of the storage interceptors that the repository service tells after an
// item is created, deleted, moved or copied (each hook does nothing unless overridden). The core finds them as beans.
package org.talleto.repo.interceptor.storage;

import org.talleto.common.MutableStatusHolder;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;

public abstract class StorageInterceptorAdapter {

    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
    }

    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
    }

    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
    }

    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
    }
}
