// Stand-in for the server core: cleans what a virtual repository keeps in its own cache.
package org.talleto.repo.cleanup;

import org.talleto.repo.virtual.VirtualRepo;

public interface VirtualCacheCleaner {

    boolean shouldRun(VirtualRepo virtualRepo);

    /**
     * @return the number of items deleted
     */
    long cleanCache(VirtualRepo virtualRepo);
}
