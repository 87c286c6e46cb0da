/*
 * Variant of the free-space write strategy that ranks providers by their share of free space
 * rather than by bytes free. Only recalculate differs: it rebuilds sortedProviders, which the
 * parent's getProviders refreshes on each sample interval and then filters and trims to
 * redundancy.
 */
package org.talleto.addon.filestore.multiple.strategy.write;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceByPercentagesComparator;
import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceUtil;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * This strategy uses the free space for load balancing between the providers.
 * Every sample interval use new percentages free space groups.
 *
 * @See FreeSpaceByPercentagesComparator
 */
public class FreeSpacePercentageWriteStrategy extends FreeSpaceWriteStrategy {

    public FreeSpacePercentageWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy, long freeSpaceSampleInterval) {
        super(binaryProviderBase, redundancy, freeSpaceSampleInterval);
    }

    @Override
    protected void recalculate() {
        // Calculate new percentages groups
        Map<BinaryProviderBase, Double> map = Maps.newHashMap();
        // Keeps only write-active providers; the raw cast turns the stream result back into a list
        // of providers.
        List<BinaryProviderBase> activeProviders = (List) (Lists.newArrayList(binaryProviderBase.getWriteableSubBinaryProviders())).stream()
                .filter(a -> ((StateAwareBinaryProvider) a).isWriteActive())
                .collect(Collectors.toList());
        FreeSpaceUtil.populateMapWithFreeSpaceByPercentages(activeProviders, map);
        // The key is free over total: A with 400 of 1000 free scores 0.4 and B with 100 of 200
        // scores 0.5, so B ranks first despite having less space. Zero free with zero total gives
        // NaN, which the comparator treats as 0, placing that provider last.
        Collections.sort(activeProviders, new FreeSpaceByPercentagesComparator(map));
        // The new list replaces the old one only after it is fully sorted, and the previous
        // ordering is discarded.
        sortedProviders = activeProviders;
    }
}
