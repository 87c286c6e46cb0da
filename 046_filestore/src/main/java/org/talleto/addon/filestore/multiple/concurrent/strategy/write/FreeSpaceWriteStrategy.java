/*
 * Chooses which sub-providers of a parent binary provider receive writes, preferring those with
 * the most free space. reload() sums each sub-provider's free space through a FreeSpaceVisitor,
 * caches it in freeSpaceMap and orders sortedProviders largest first; the constructor calls it, so
 * getProviders() and balance() never see an unset list. getProviders() keeps active providers in
 * that order, capped at redundancy, and balance() uses it to bring a set to redundancy members.
 * The ranking stays fixed until reload() runs again.
 */
package org.talleto.addon.filestore.multiple.concurrent.strategy.write;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.filestore.multiple.FreeSpaceVisitor;
import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.WriteStrategy;
import org.talleto.storage.binstore.service.StateAwareBinaryProvider;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.util.Pair;

public class FreeSpaceWriteStrategy implements WriteStrategy {

    private LinkedList<BinaryProviderBase> sortedProviders;
    /**
     * Total free space per sub-provider, filled by reload(); the comparator reads it, so every
     * provider in sortedProviders needs an entry.
     */
    private HashMap<BinaryProviderBase, Long> freeSpaceMap;
    private BinaryProviderBase binaryProviderBase;
    private int redundancy;

    private class FreeSpaceComparator implements Comparator<BinaryProviderBase> {
        @Override
        public int compare(BinaryProviderBase p1, BinaryProviderBase p2) {
            long sum1 = freeSpaceMap.get(p1);
            long sum2 = freeSpaceMap.get(p2);
            // Negated so more free space sorts first, e.g. 500 before 200.
            return -Long.compare(sum1, sum2);
        }
    }

    public FreeSpaceWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        this.binaryProviderBase = binaryProviderBase;
        this.redundancy = redundancy;
        reload();
    }

    public void reload() {
        sortedProviders = Lists.newLinkedList();
        sortedProviders.addAll(binaryProviderBase.getSubBinaryProviders());
        freeSpaceMap = Maps.newHashMap();
        for (BinaryProviderBase subBinaryProvider : binaryProviderBase.getSubBinaryProviders()) {
            List<Long> result = subBinaryProvider.visit(new FreeSpaceVisitor());
            // The visitor returns a list of figures, and their sum is the ranking key.
            long sum = result.stream().mapToLong(Long::longValue).sum();
            freeSpaceMap.put(subBinaryProvider, sum);
        }
        Collections.sort(sortedProviders, new FreeSpaceComparator());
        int activeProviders = (int) binaryProviderBase.getSubBinaryProviders().size();
        activeProviders = getProviders().size();
        // Since getProviders() returns at most redundancy entries, these checks throw whenever
        // fewer providers are active than redundancy, e.g. redundancy 2 with one active; a
        // redundancy of zero or less skips them.
        if (redundancy == 1 && redundancy != activeProviders) {
            throw new RuntimeException("Found pure sharding expecting " + activeProviders + " active providers");
        }
        if (redundancy > 1 && redundancy != activeProviders) {
            throw new RuntimeException("Found redundant sharding expecting " + activeProviders + " active providers");
        }
    }


    @Override
    public List<BinaryProviderBase> getProviders() {
        // Every sub-provider must be a StateAwareBinaryProvider, or this cast throws
        // ClassCastException.
        List<BinaryProviderBase> activeProviders = sortedProviders.stream().filter(
                provider -> ((StateAwareBinaryProvider) provider).isActive()).
                collect(Collectors.toList());
        return activeProviders.subList(0, Math.min(redundancy, activeProviders.size()));
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availables) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();

        // With redundancy 2, a set of three gives one deletion, picked in the set's iteration
        // order, and a negative add count; a set of one gives no deletion and adds the first
        // returned provider not already in it.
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
        // Additions come first in the pair, deletions second.
        return new Pair<>(toAdd, toDelete);
    }
}
