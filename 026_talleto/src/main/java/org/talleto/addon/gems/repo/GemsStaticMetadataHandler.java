/*
 * A Spring component that passes a VFS item and its status holder unchanged to the injected
 * GemsLocalPackageMetadataHandler, which adds the static metadata.
 */
package org.talleto.addon.gems.repo;

import org.talleto.addon.gems.metadata.GemsLocalPackageMetadataHandler;
import org.talleto.common.MutableStatusHolder;
import org.talleto.sapi.fs.VfsItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GemsStaticMetadataHandler {

    /**
     * Field-injected by Spring, so it is only set once the bean has been wired.
     */
    @Autowired
    private GemsLocalPackageMetadataHandler packageMetadataHandler;

    public void addMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        packageMetadataHandler.addStaticMetadata(fsItem, statusHolder);
    }

}
