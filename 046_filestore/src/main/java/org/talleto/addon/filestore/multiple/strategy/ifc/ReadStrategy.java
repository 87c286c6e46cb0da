/*
 * Declares the read-side lookup: the providers to read a binary element from, which may throw a
 * storage exception.
 */
package org.talleto.addon.filestore.multiple.strategy.ifc;

import java.util.List;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public interface ReadStrategy {

    List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException;
}
