/*
 * Turns the round-robin read order into a write choice: getProviders() takes the ordering from
 * RoundRobinReadStrategy and drops entries from its end until at most redundancy remain, and
 * balance() works out which providers to add to or remove from a set so it reaches redundancy.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.write;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.WriteStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.read.RoundRobinReadStrategy;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.util.Pair;

public class RoundRobinWriteStrategy extends RoundRobinReadStrategy implements WriteStrategy {

    public RoundRobinWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(binaryProviderBase, redundancy);
    }

    @Override
    public List<BinaryProviderBase> getProviders() {
        List<BinaryProviderBase> providers = super.getProviders();
        // Trimming from the end keeps the front of the read order, e.g. with redundancy 2 a list
        // A, B, C becomes A, B.
        while (providers.size() > redundancy) {
            providers.remove(providers.size()-1);
        }
        return providers;
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availables) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();

        // Surplus members are dropped in the set's iteration order; when the set is short, the gap
        // is filled from getProviders() skipping members it already holds, and the pair lists
        // additions first.
        int numberOfProvidersToDelete = availables.size() - redundancy;
        Iterator<BinaryProviderBase> iterator = availables.iterator();
        while (iterator.hasNext() && numberOfProvidersToDelete > 0) {
            toDelete.add(iterator.next());
            numberOfProvidersToDelete--;
        }

        int numberOfProvidersToAdd = redundancy - availables.size();
        iterator = getProviders().iterator();
        while (iterator.hasNext() && numberOfProvidersToAdd > 0) {
            BinaryProviderBase next = iterator.next();
            if (!availables.contains(next)) {
                toAdd.add(next);
                numberOfProvidersToAdd--;
            }
        }
        return new Pair<>(toAdd, toDelete);
    }
}
