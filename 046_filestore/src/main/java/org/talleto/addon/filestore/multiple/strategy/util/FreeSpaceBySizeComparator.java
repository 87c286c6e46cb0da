package org.talleto.addon.filestore.multiple.strategy.util;

import java.util.Comparator;
import java.util.Map;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Compare binary providers by free size.
 * The bigger the better will take first.
 */

public class FreeSpaceBySizeComparator implements Comparator<BinaryProviderBase> {
    private Map<BinaryProviderBase, Long> freeSpaceMap;

    /**
     * The map is kept by reference, so entries changed after construction affect later orderings.
     */
    public FreeSpaceBySizeComparator(Map<BinaryProviderBase, Long> freeSpaceMap) {
        this.freeSpaceMap = freeSpaceMap;
    }

    @Override
    public int compare(BinaryProviderBase p1, BinaryProviderBase p2) {
        Long sum1 = freeSpaceMap.get(p1);
        Long sum2 = freeSpaceMap.get(p2);
        // A provider missing from the map counts as 0 and ranks behind every provider that has
        // free space.
        sum1 = sum1 == null ? 0 : sum1;
        sum2 = sum2 == null ? 0 : sum2;
        // The bigger will take first
        return -Long.compare(sum1, sum2);
    }
}
