/*
 * Zone-aware write strategy whose ranking is built by its base class and ordered by free-space
 * ratio through the two hooks at the end. getProviders returns the cached sortedProviders and
 * triggers a rebuild once more than freeSpaceSampleInterval milliseconds have passed since the
 * last one. The constructor runs that check once, so a calculation is attempted at startup with
 * logging around it.
 */
package org.talleto.addon.filestore.multiple.strategy.write;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.talleto.addon.filestore.multiple.ThreadPoolManager;
import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceByPercentagesComparator;
import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceUtil;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This strategy is based on zones and free space, filter the binaries to the written by the zone list
 * Every sample interval use new percentages free space groups.
 *
 * @See FreeSpaceByPercentagesComparator
 */
public class ZoneFreeSpacePercentageWriteStrategy extends ZoneFreeSpaceStrategyBase<Double> {
    private static final Logger log = LoggerFactory.getLogger(ZoneFreeSpacePercentageWriteStrategy.class);

    public ZoneFreeSpacePercentageWriteStrategy(BinaryProviderBase binaryProviderBase, ThreadPoolManager poolManager, long freeSpaceSampleInterval) {
        super(binaryProviderBase, poolManager, freeSpaceSampleInterval);
        log.info("Performing zone percentages free space calculation at the first time...");
        getOrCalculateProviders();
        log.info("Free space calculation completed");
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException {
        // Returns the shared cached list as is, with no per-call filtering or trimming.
        return getOrCalculateProviders();
    }

    private List<BinaryProviderBase> getOrCalculateProviders() {
        // Get provider free space ranking list
        // Check if its time to recalculate free space base on choose time frame
        long now = System.currentTimeMillis();
        // compareAndSet lets only one thread rebuild; threads arriving meanwhile skip the rebuild
        // and get the current, possibly stale, list without waiting.
        if (now - lastReloadTime > freeSpaceSampleInterval && calculating.compareAndSet(false, true)) {
            log.debug("Attempting to perform free space calculation");
            performCalculation();
        }
        return sortedProviders;
    }

    private void performCalculation() {
        try {
            recalculate();
        } finally {
            // Set in finally and read after the rebuild, so a failed rebuild still waits a full
            // interval before the next try, and the interval counts from when the calculation
            // ended.
            lastReloadTime = System.currentTimeMillis();
            calculating.set(false);
        }
    }

    @Override
    void populateMapWithProviderFreeSpace(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, Double> map) {
        // Supplies free-to-total ratios as the ranking key for the base class.
        FreeSpaceUtil.populateMapWithFreeSpaceByPercentages(activeProviders, map);
    }

    @Override
    Comparator<BinaryProviderBase> getFreeSpaceComparator(Map<BinaryProviderBase, Double> map) {
        // Orders the highest ratio first, counting missing or NaN ratios as 0.
        return new FreeSpaceByPercentagesComparator(map);
    }
}
