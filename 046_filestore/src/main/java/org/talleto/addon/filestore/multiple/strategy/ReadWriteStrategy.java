/*
 * Declares a single lookup that returns the storage providers to use for a given binary element,
 * and may throw a storage exception.
 */
package org.talleto.addon.filestore.multiple.strategy;

import java.util.List;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public interface ReadWriteStrategy {
    List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException;
}
