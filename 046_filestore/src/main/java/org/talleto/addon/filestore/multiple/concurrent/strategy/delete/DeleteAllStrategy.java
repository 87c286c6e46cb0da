/*
 * Delete strategy that targets every sub-provider of the given parent provider. It returns the
 * parent's sub-provider list as is, with no filtering by state or zone.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.delete;

import java.util.List;

import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.DeleteStrategy;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;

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
