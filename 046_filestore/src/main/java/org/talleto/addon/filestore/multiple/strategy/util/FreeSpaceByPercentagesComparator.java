package org.talleto.addon.filestore.multiple.strategy.util;

import java.util.Comparator;
import java.util.Map;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Compare binary providers by percentages of free space.
 * The bigger the better will take first.
 */

public class FreeSpaceByPercentagesComparator implements Comparator<BinaryProviderBase> {
    private Map<BinaryProviderBase, Double> freeSpaceMap;

    /**
     * The map is kept by reference, so entries changed after construction affect later orderings.
     */
    public FreeSpaceByPercentagesComparator(Map<BinaryProviderBase, Double> freeSpaceMap) {
        this.freeSpaceMap = freeSpaceMap;
    }

    @Override
    public int compare(BinaryProviderBase p1, BinaryProviderBase p2) {
        Double percentage1 = freeSpaceMap.get(p1);
        Double percentage2 = freeSpaceMap.get(p2);
        // A provider missing from the map counts as 0 and ranks behind every provider that has
        // free space.
        percentage1 = percentage1 == null || percentage1.isNaN() ? 0 : percentage1;
        percentage2 = percentage2 == null || percentage2.isNaN() ? 0 : percentage2;
        // The bigger will take first
        return -Double.compare(percentage1, percentage2);
    }
}
