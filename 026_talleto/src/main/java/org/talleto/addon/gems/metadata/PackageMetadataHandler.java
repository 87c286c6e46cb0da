/*
 * Contract for adding or removing a stored gem's derived metadata, reporting problems through a
 * MutableStatusHolder.
 */
package org.talleto.addon.gems.metadata;

import org.talleto.common.MutableStatusHolder;
import org.talleto.sapi.fs.VfsItem;

public interface PackageMetadataHandler {

    void addMetadata(VfsItem fsItem, MutableStatusHolder statusHolder);

    void deleteMetadata(VfsItem fsItem, MutableStatusHolder statusHolder);

}
