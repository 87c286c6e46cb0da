package org.talleto.addon.filestore.multiple.strategy.ifc;

import java.util.List;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Extracts the providers from which data is needed for delete.
 */
public interface DeleteStrategy {
    /**
     * Extract the providers
     *
     * @return list of providers
     */
    List<BinaryProviderBase> getProviders();
}
