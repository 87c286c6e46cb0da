/*
 * Adds balance to the provider lookup. It takes a set of external providers and returns a pair of
 * provider lists.
 */
package org.talleto.addon.filestore.multiple.strategy.ifc;

import java.util.List;
import java.util.Set;

import org.talleto.addon.filestore.multiple.strategy.ReadWriteStrategy;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public interface WriteStrategy extends ReadWriteStrategy {
    Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> externalProviders);
}
