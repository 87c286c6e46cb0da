/*
 * Updates Gems metadata for local repositories. Package metadata is written at once, while the
 * index update runs through methods marked Async with delayUntilAfterCommit. Adds therefore happen
 * in two phases: package metadata first, then the index after the transaction commits. Deletes are
 * handled inside the call, index first.
 */
package org.talleto.addon.gems.repo;

import org.talleto.addon.gems.index.GemsLocalIndexHandler;
import org.talleto.addon.gems.metadata.GemsLocalPackageMetadataHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.Async;
import org.talleto.common.MutableStatusHolder;
import org.talleto.sapi.fs.VfsItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GemsLocalMetadataHandler {

    @Autowired
    private GemsLocalPackageMetadataHandler packageMetadataHandler;

    @Autowired
    private GemsLocalIndexHandler packageIndexHandler;

    /**
     * Add/replace metadata for local repository package; the index update is deferred until after commit.
     *
     * @param fsItem - package definition file stored in the artifactory
     */
    public void addMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        packageMetadataHandler.addMetadata(fsItem, statusHolder); //should be done synchronously
        // The bean is fetched from the application context rather than calling this. Otherwise the
        // self-call would skip the container-managed bean, and the Async delay would not be
        // applied.
        GemsLocalMetadataHandler transactionalMe = getTransactionalMe();
        transactionalMe.handleIndexAddAfterCommit(fsItem, statusHolder);
    }

    public void deleteMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        // The index is removed before the package metadata, both inside the caller's transaction.
        packageIndexHandler.deleteMetadata(fsItem, statusHolder);
        packageMetadataHandler.deleteMetadata(fsItem, statusHolder);
    }

    @Async(delayUntilAfterCommit = true)
    public void handleAddAfterCommit(final VfsItem vfsItem, final MutableStatusHolder statusHolder) {
        addMetadata(vfsItem, statusHolder);
    }

    @Async(delayUntilAfterCommit = true)
    public void handleIndexAddAfterCommit(final VfsItem fsItem, final MutableStatusHolder statusHolder) {
        packageIndexHandler.addMetadata(fsItem, statusHolder);
    }

    private GemsLocalMetadataHandler getTransactionalMe() {
        // Looked up on every call, with no caching.
        return ContextHelper.get().beanForType(GemsLocalMetadataHandler.class);
    }

}
