package org.talleto.addon.filestore.multiple.strategy.write;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.talleto.addon.filestore.multiple.ThreadPoolManager;
import org.talleto.util.CollectionUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class groups the logic which is common to the zone free space strategies.
 * only the calculation of the free space is different, where after free space is calculated the processes are the same.
 */
public abstract class ZoneFreeSpaceStrategyBase<T extends Number> extends ZoneWriteStrategy {
    private static final Logger log = LoggerFactory.getLogger(ZoneFreeSpaceStrategyBase.class);

    private int redundancy;

    /**
     * Replaced as a whole by recalculate() rather than edited in place, so a caller holding the
     * previous list still sees a complete list.
     */
    List<BinaryProviderBase> sortedProviders = Lists.newLinkedList();

    long freeSpaceSampleInterval;
    long lastReloadTime;
    /**
     * Set while a recalculation runs, so that only one thread recalculates at a time. Subclasses
     * set it and clear it.
     */
    AtomicBoolean calculating = new AtomicBoolean();

    ZoneFreeSpaceStrategyBase(BinaryProviderBase binaryProviderBase, ThreadPoolManager poolManager, long freeSpaceSampleInterval) {
        super(binaryProviderBase, poolManager);
        this.redundancy = poolManager.getRedundancy();
        this.freeSpaceSampleInterval = freeSpaceSampleInterval;
    }

    /**
     * Recalculates the zone strategy.
     */
    void recalculate() {
        log.debug("Performing free space calculation");

        List<List<BinaryProviderBase>> zonesWithSortedSubProviders = new LinkedList<>();
        providers.forEach(zoneProvider -> {
            // Only write-active providers of each zone count. A zone with none is left out of the
            // zone list entirely.
            List<BinaryProviderBase> activeProviders = Lists.newArrayList(zoneProvider).stream()
                    .filter(provider -> ((StateAwareBinaryProvider) provider).isWriteActive()).collect(Collectors.toList());
            log.debug("Found {} active providers", activeProviders.size());

            if (CollectionUtils.notNullOrEmpty(activeProviders)) {
                // Populates a map with all binary providers free space.
                Map<BinaryProviderBase, T> map = Maps.newHashMap();
                populateMapWithProviderFreeSpace(activeProviders, map);

                // Sort the binary provider list according to the amount of free space in each one of them.
                log.debug("Sorting providers");
                activeProviders.sort(getFreeSpaceComparator(map));
                zonesWithSortedSubProviders.add(activeProviders);
            }
        });

        // Validation runs before the build, so the build is reached only when the zones together
        // hold at least redundancy active providers.
        validateZoneProviders(zonesWithSortedSubProviders);
        sortedProviders = buildProvidersList(zonesWithSortedSubProviders);
    }

    abstract void populateMapWithProviderFreeSpace(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, T> map);

    abstract Comparator<BinaryProviderBase> getFreeSpaceComparator(Map<BinaryProviderBase, T> map);

    /**
     * Using round robin algorithm for the selection of the zone provider.
     * Each list in {@code sortedZoneProviders} is sorted by the free space comparator.
     * Looping on each zone, the first write active provider not yet selected is taken, then continue to the next zone.
     *
     * @param sortedZoneProviders - List of all zones, each zone holds the sorted providers.
     */
    LinkedList<BinaryProviderBase> buildProvidersList(List<List<BinaryProviderBase>> sortedZoneProviders) {
        LinkedList<BinaryProviderBase> result = Lists.newLinkedList();

        // Number of providers still to pick. It starts at the redundancy.
        int reminder = redundancy;

        // Each pass takes at most one provider per zone, so picks alternate across zones. With
        // redundancy 3, zone A (a1, a2) and zone B (b1), the result is a1, b1, a2.
        while (reminder > 0) {
            int reminderBeforePass = reminder;
            for (List<BinaryProviderBase> zoneProviders : sortedZoneProviders) {
                int size = zoneProviders.size();
                if (size <= 0) {
                    continue;
                }

                for (int i = 0; i < size; i++) {
                    BinaryProviderBase binaryProviderBase = zoneProviders.get(i);
                    if (!result.contains(binaryProviderBase) && ((StateAwareBinaryProvider) binaryProviderBase).isWriteActive()) {
                        // Stops a later zone in the same pass from adding more than the
                        // redundancy.
                        if (reminder > 0) {
                            result.add(binaryProviderBase);
                            reminder--;
                            break;
                        }
                    }
                }
            }
            if (reminder == reminderBeforePass) {
                throw new BinaryStorageException("Found " + result.size() + " active providers, however, the " +
                        "redundancy set to " + redundancy);
            }
        }

        return result;
    }

    /**
     * Checks that active providers were found and that the redundancy is not bigger than the number of
     * total active sub providers.
     *
     * @param sortedZoneProviders - List of sorted zone providers.
     */
    void validateZoneProviders(List<List<BinaryProviderBase>> sortedZoneProviders) {
        // No zone had any write-active provider.
        if (sortedZoneProviders.isEmpty()) {
            throw new BinaryStorageException("No active providers were found");
        }

        int activeProvidersSize = 0;
        for (List<BinaryProviderBase> binaryProviderBases : sortedZoneProviders) {
            activeProvidersSize += binaryProviderBases.size();
        }

        if (activeProvidersSize < redundancy) {
            throw new BinaryStorageException("Found " + activeProvidersSize + " active providers, however, the " +
                    "redundancy set to " + redundancy);
        }
    }

    public void setLastReloadTime(long lastReloadTime) {
        this.lastReloadTime = lastReloadTime;
    }
}
