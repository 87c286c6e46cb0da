/*
 * Chooses which sub providers of a parent binary provider receive writes, ranking them by free
 * space percentage. reload scores every sub provider with a FreeSpaceByPercentageVistor, sorts
 * them highest score first and checks how many are inactive. getProviders repeats that once the
 * sample interval has passed, then returns the leading active providers up to the redundancy
 * count. balance compares a set of current holders against that count and the ranking to decide
 * which providers to add and which to drop.
 */
package org.talleto.addon.filestore.multiple.strategy.write;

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

import org.talleto.addon.filestore.multiple.strategy.ifc.WriteStrategy;
import org.talleto.addon.filestore.multiple.vistors.FreeSpaceByPercentageVistor;
import org.talleto.util.Pair;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public class FreeSpacePercentageWriteStratagy implements WriteStrategy {

    /**
     * Holds all sub providers, inactive ones included, ordered by score with the highest first; it
     * is rebuilt on each reload.
     */
    private LinkedList<BinaryProviderBase> sortedProviders;
    /**
     * Keyed by the same instances that sortedProviders holds, so the comparator always finds an
     * entry for each provider.
     */
    private HashMap<BinaryProviderBase, Double> freeSpaceMap;
    private BinaryProviderBase binaryProviderBase;
    private int redundancy;
    /**
     * Starts at 0, so the first getProviders call normally reloads again even though the
     * constructor already did.
     */
    private long lastReloadTime;
    private long freeSpaceSampleInterval;

    // Orders providers by descending free space percentage
    private class FreeSpacePrecentageComparator implements Comparator<BinaryProviderBase> {

        @Override
        public int compare(BinaryProviderBase p1, BinaryProviderBase p2) {
            double sum1 = freeSpaceMap.get(p1);
            double sum2 = freeSpaceMap.get(p2);
            // Negating reverses the natural order: scores 70.0 and 30.0 give -1, so the 70.0
            // provider sorts first.
            return -Double.compare(sum1, sum2);
        }
    }

    public FreeSpacePercentageWriteStratagy(BinaryProviderBase binaryProviderBase, int redundancy,
            long freeSpaceSampleInterval) {
        this.binaryProviderBase = binaryProviderBase;
        this.redundancy = redundancy;
        this.freeSpaceSampleInterval = freeSpaceSampleInterval;
        // Because reload validates, construction throws when too many sub providers are inactive.
        reload();
    }

    public void reload() {
        this.sortedProviders = Lists.newLinkedList();
        sortedProviders.addAll(binaryProviderBase.getSubBinaryProviders());

        this.freeSpaceMap = Maps.newHashMap();

        for (BinaryProviderBase subBinaryProvider : binaryProviderBase.getSubBinaryProviders()) {
            List<Double> sumList = Lists.newArrayList();
            // The visitor appends values into sumList, and their total is the provider's score;
            // for example, 40.0 and 30.0 give 70.0.
            subBinaryProvider.collect(new FreeSpaceByPercentageVistor(sumList));
            double sum = sumList.stream().mapToDouble(Double::doubleValue).sum();
            freeSpaceMap.put(subBinaryProvider, sum);
        }
        Collections.sort(sortedProviders, new FreeSpacePrecentageComparator());
        // Each sub provider is cast to StateAwareBinaryProvider, so any other type fails with
        // ClassCastException here.
        List<BinaryProviderBase> activeProviders = sortedProviders.stream().filter(provider -> ((StateAwareBinaryProvider) provider).isActive()).collect(Collectors.toList());
        validate(activeProviders);
    }

    private void validate(List<BinaryProviderBase> result) {
        int mountingsSize = binaryProviderBase.getSubBinaryProviders().size();
        int activeProviders = result.size();
        int numberOfInactiveProviders = mountingsSize - activeProviders;
        // Fails once the inactive count reaches redundancy: with 5 mounts, redundancy 2 and 3
        // active, the 2 inactive providers cause a throw.
        if (numberOfInactiveProviders >= redundancy) {
            throw new RuntimeException("The number of inactive binary providers exceeded maximum allowed: " + numberOfInactiveProviders + " please " +
                    "check previous logs for more details");
        }
    }

    @Override
    public List<BinaryProviderBase> getProviders() {
        List<BinaryProviderBase> providers = getProviderInternal();
        validate(providers);
        // Caps the result at redundancy; if fewer providers are active, all active providers are
        // returned.
        return providers.subList(0, Math.min(redundancy, providers.size()));
    }

    private List<BinaryProviderBase> getProviderInternal() {
        long now = System.currentTimeMillis();
        // Reloads only when more than freeSpaceSampleInterval milliseconds have passed. Otherwise
        // the cached order is reused, but activity is still rechecked on each call.
        if (now - lastReloadTime > freeSpaceSampleInterval) {
            lastReloadTime = now;
            reload();
        }
        return sortedProviders.stream().filter(provider -> ((StateAwareBinaryProvider) provider).isActive()).collect(Collectors.toList());
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availables) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();

        // remove what is redundant
        int numberOfProvidersToDelete = availables.size() - redundancy;
        Iterator<BinaryProviderBase> deleteIterator = availables.iterator();
        while (deleteIterator.hasNext() && numberOfProvidersToDelete > 0) {
            BinaryProviderBase next = deleteIterator.next();
            toDelete.add(next);
            numberOfProvidersToDelete--;
        }
        // This is zero or negative when enough holders already exist, so the loop below adds
        // nothing.
        int numberOfProvidersToAdd = redundancy - availables.size();
        // Only the top redundancy-many active providers are candidates. With redundancy 3, holders
        // {A} and ranking A, B, C, the loop skips A and adds B and C.
        Iterator<BinaryProviderBase> iterator = getProviders().iterator();
        while (iterator.hasNext() && numberOfProvidersToAdd > 0) {
            BinaryProviderBase next = iterator.next();
            if (!availables.contains(next)) {
                toAdd.add(next);
                numberOfProvidersToAdd--;
            }
        }
        // The first list holds the providers to add, and the second holds those to delete.
        return new Pair<>(toAdd, toDelete);
    }
}
