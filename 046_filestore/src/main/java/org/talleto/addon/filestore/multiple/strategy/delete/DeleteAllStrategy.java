/*
 * Returns every sub-provider of the wrapped parent as the delete targets. The list is read from
 * the parent on each call, not stored at construction.
 */
package org.talleto.addon.filestore.multiple.strategy.delete;

import java.util.List;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public class DeleteAllStrategy implements DeleteStrategy {

    private BinaryProviderBase binaryProviderBase;

    public DeleteAllStrategy(BinaryProviderBase binaryProviderBase) {
        this.binaryProviderBase = binaryProviderBase;
    }

    @Override
    public List<BinaryProviderBase> getProviders() {
        return binaryProviderBase.getSubBinaryProviders();
    }
}
