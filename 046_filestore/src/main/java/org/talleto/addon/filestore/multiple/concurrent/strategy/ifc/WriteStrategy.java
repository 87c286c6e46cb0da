/*
 * Declares how write target providers are chosen, plus a balance step that splits a set of shards
 * into two provider lists.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.ifc;

import java.util.List;
import java.util.Set;

import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.util.Pair;

public interface WriteStrategy {
	List<BinaryProviderBase> getProviders();

	Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> shards);
}
