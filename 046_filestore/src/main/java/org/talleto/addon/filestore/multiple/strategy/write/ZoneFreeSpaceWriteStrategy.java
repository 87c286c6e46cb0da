/*
 * Supplies write providers ranked by absolute free space, reusing the zone round-robin selection
 * of its base class and recomputing it at most once per sample interval. The constructor triggers
 * the first calculation. Every later getProviders call either returns the cached list or, when the
 * interval has passed and no other thread holds the calculating flag, rebuilds it first.
 */
package org.talleto.addon.filestore.multiple.strategy.write;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.talleto.addon.filestore.multiple.ThreadPoolManager;
import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceBySizeComparator;
import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceUtil;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneFreeSpaceWriteStrategy extends ZoneFreeSpaceStrategyBase<Long> {
    private static final Logger log = LoggerFactory.getLogger(ZoneFreeSpaceWriteStrategy.class);

    public ZoneFreeSpaceWriteStrategy(BinaryProviderBase binaryProviderBase, ThreadPoolManager poolManager, long freeSpaceSampleInterval) {
        super(binaryProviderBase, poolManager, freeSpaceSampleInterval);
        log.info("Performing zone free space calculation at the first time...");
        getOrCalculateProviders();
        log.info("Free space calculation completed");
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException {
        return getOrCalculateProviders();
    }

    private List<BinaryProviderBase> getOrCalculateProviders() {
        final long now = System.currentTimeMillis();
        // lastReloadTime starts at zero, so the first call passes this check for any interval
        // smaller than the current epoch time in milliseconds.
        if (now - lastReloadTime > freeSpaceSampleInterval) {
            // Only the thread that flips the flag recalculates; the others fall through and return
            // the current, possibly older, list.
            if (calculating.compareAndSet(false, true)) {
                log.debug("Attempting to perform free space calculation");
                performCalculation();
            }
        }
        return sortedProviders;
    }

    private void performCalculation() {
        try {
            recalculate();
        } finally {
            lastReloadTime = System.currentTimeMillis();
            calculating.set(false);
        }
    }

    @Override
    void populateMapWithProviderFreeSpace(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, Long> map) {
        FreeSpaceUtil.populateMapWithFreeSpaceFreeSpace(activeProviders, map);
    }

    @Override
    Comparator<BinaryProviderBase> getFreeSpaceComparator(Map<BinaryProviderBase, Long> map) {
        return new FreeSpaceBySizeComparator(map);
    }
}
