package org.talleto.addon.filestore.multiple.strategy.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.talleto.addon.filestore.multiple.vistors.FreeSpaceCollector;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * The private constructor means this class can be neither instantiated nor subclassed; it only
 * holds static helpers.
 */
public abstract class FreeSpaceUtil {
    private FreeSpaceUtil() {
    }

    /**
     * Collect all free space sizes from providers
     *
     * @param activeProviders the providers to collect free space from
     * @param providersWithSpace the map of provider to free space
     */
    public static void populateMapWithFreeSpaceFreeSpace(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, Long> providersWithSpace) {
        for (BinaryProviderBase subBinaryProvider : activeProviders) {
            List<StorageInfo> sumList = Lists.newArrayList();
            // Each provider fills a fresh list. Free space from several storages is summed, and an
            // empty report gives 0.
            subBinaryProvider.collect(new FreeSpaceCollector(sumList));
            long freeSpace = 0;
            for (StorageInfo storageInfo : sumList) {
                freeSpace += storageInfo.getFreeSpace();
            }
            // put replaces any earlier value, so a provider listed twice keeps its last sum.
            providersWithSpace.put(subBinaryProvider, freeSpace);
        }
    }

    /**
     * Collect all free space percentages from providers
     *
     * @param activeProviders the providers to collect percentages from
     * @param providersWithSpace the map of provider to percentage
     */
    public static void populateMapWithFreeSpaceByPercentages(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, Double> providersWithSpace) {
        for (BinaryProviderBase subBinaryProvider : activeProviders) {
            List<StorageInfo> sumList = Lists.newArrayList();
            subBinaryProvider.collect(new FreeSpaceCollector(sumList));
            long totalSpace = 0;
            long freeSpace = 0;
            for (StorageInfo storageInfo : sumList) {
                totalSpace += storageInfo.getTotalSpace();
                freeSpace += storageInfo.getFreeSpace();
            }
            // This is a pooled ratio, not an average of ratios: 30 free of 120 plus 20 free of 80
            // gives 50/200 = 0.25. A total of 0 gives NaN, or infinity when free space is
            // positive.
            providersWithSpace.put(subBinaryProvider, (double) freeSpace / totalSpace);
        }
    }
}
