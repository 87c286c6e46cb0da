/*
 * Shared base for write strategies that holds the redundancy count and the parent provider, and
 * works out which providers to add or drop so that a set of holders matches the redundancy.
 * balance trims the surplus from the set in the set's own iteration order, then tops up from the
 * subclass's getProviders(null) ranking, skipping providers already present. The returned pair
 * lists additions first and deletions second.
 */
package org.talleto.addon.filestore.multiple.strategy.write;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.talleto.addon.filestore.multiple.strategy.ReadWriteStrategy;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public abstract class BaseStrategy implements ReadWriteStrategy {
    protected final int redundancy;
    protected final BinaryProviderBase binaryProviderBase;

    public BaseStrategy(int redundancy, BinaryProviderBase binaryProviderBase) {
        this.redundancy = redundancy;
        this.binaryProviderBase = binaryProviderBase;
    }

    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availableProviders) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();
        // Surplus count: 4 available with redundancy 2 gives 2, and those are the first two the
        // set's iterator yields, so which ones go depends on the set's ordering.
        int numberOfProvidersToDelete = availableProviders.size() - redundancy;
        // Remove first extra providers
        Iterator<BinaryProviderBase> deleteIterator = availableProviders.iterator();
        while (deleteIterator.hasNext() && numberOfProvidersToDelete  > 0) {
            toDelete.add(deleteIterator.next());
            numberOfProvidersToDelete--;
        }
        int numberOfProvidersToAdd = redundancy - availableProviders.size();
        // Zero or negative when the set already met or exceeded redundancy, so only deletions are
        // returned.
        if (numberOfProvidersToAdd <= 0) {
            return new Pair<>(toAdd, toDelete);
        }
        // Candidates come in the subclass's ranking order; if it yields fewer unused providers
        // than needed, toAdd ends short without an error.
        List<BinaryProviderBase> providers = getProviders(null);
        Iterator<BinaryProviderBase> addIterator = providers.iterator();
        while (addIterator.hasNext() && numberOfProvidersToAdd > 0) {
            BinaryProviderBase next = addIterator.next();
            if (!availableProviders.contains(next)) {
                toAdd.add(next);
                numberOfProvidersToAdd--;
            }
        }
        return new Pair<>(toAdd, toDelete);
    }
}
