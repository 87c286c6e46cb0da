/*
 * Declares how the ordered list of providers to read from is chosen.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.ifc;

import java.util.List;

import org.talleto.storage.binstore.service.base.BinaryProviderBase;

public interface ReadStrategy {
    List<BinaryProviderBase> getProviders();
}
