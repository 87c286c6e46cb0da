// Stand-in for the server core: told after an item is imported into a repository (the repository service's import).
package org.talleto.sapi.interceptor;

import org.talleto.common.MutableStatusHolder;
import org.talleto.sapi.fs.VfsItem;

public interface ImportInterceptor {

    void afterImport(VfsItem fsItem, MutableStatusHolder statusHolder);
}
