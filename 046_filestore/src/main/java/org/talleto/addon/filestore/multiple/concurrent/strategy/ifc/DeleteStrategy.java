/*
 * Declares how the providers that a delete should reach are chosen.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.ifc;

import java.util.List;

import org.talleto.storage.binstore.service.base.BinaryProviderBase;

public interface DeleteStrategy {
    List<BinaryProviderBase> getProviders();
}
