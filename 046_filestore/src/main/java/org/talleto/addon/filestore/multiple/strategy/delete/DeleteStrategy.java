/*
 * Declares a parameterless lookup of the providers a delete reaches.
 */
package org.talleto.addon.filestore.multiple.strategy.delete;

import java.util.List;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public interface DeleteStrategy {
    List<BinaryProviderBase> getProviders();
}
