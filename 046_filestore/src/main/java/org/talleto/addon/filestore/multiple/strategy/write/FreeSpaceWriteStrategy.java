package org.talleto.addon.filestore.multiple.strategy.write;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.talleto.addon.filestore.multiple.strategy.ifc.WriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceBySizeComparator;
import org.talleto.addon.filestore.multiple.strategy.util.FreeSpaceUtil;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * This strategy uses the free space for load balancing between the providers.
 * Every sample interval use new free space groups.
 *
 * @See FreeSpaceBySizeComparator
 * @See FreeSpaceByPercentagesComparator
 */
public class FreeSpaceWriteStrategy extends BaseStrategy implements WriteStrategy {
    // Holds the providers order by the last groups of free space
    protected List<BinaryProviderBase> sortedProviders;
    /**
     * Starts at 0 and the constructor does not set it, so the first getProviders call recalculates
     * again.
     */
    private long lastReloadTime;
    // The sample time interval
    private long freeSpaceSampleInterval;
    private AtomicBoolean calculating = new AtomicBoolean();

    public FreeSpaceWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy, long freeSpaceSampleInterval) {
        super(redundancy, binaryProviderBase);
        this.freeSpaceSampleInterval = freeSpaceSampleInterval;
        // Fills sortedProviders, so getProviders has a list from the start.
        recalculate();
    }

    // Create the free space groups. The method well be called every sample interval
    protected void recalculate() {
        Map<BinaryProviderBase, Long> map = Maps.newHashMap();
        // Get all the write able providers
        // Fetch their free space (creates the groups)
        // Sort the providers by the groups of the free spaces
        List<BinaryProviderBase> activeProviders = (List) (Lists.newArrayList(binaryProviderBase.getWriteableSubBinaryProviders())).stream()
                .filter(a -> ((StateAwareBinaryProvider) a).isWriteActive())
                .collect(Collectors.toList());
        FreeSpaceUtil.populateMapWithFreeSpaceFreeSpace(activeProviders, map);
        activeProviders.sort(new FreeSpaceBySizeComparator(map));
        sortedProviders = activeProviders;
    }

    private void validate(List<BinaryProviderBase> result) {
        if (result.isEmpty()) {
            throw new IllegalStateException("No active binary providers found please check previous logs for more details");
        }
    }

    /**
     * Example with redundancy 2: sorted [A, B, C] with A inactive gives [B, C]. A result shorter
     * than the redundancy is accepted.
     */
    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        // Check if its time to recalculate groups base on time interval
        long now = System.currentTimeMillis();
        // Only the thread that wins the flag recalculates; the others use the previous list. With
        // an interval of 0, any later millisecond triggers a recalculation.
        if (now - lastReloadTime > freeSpaceSampleInterval && calculating.compareAndSet(false, true)) {
            try {
                recalculate();
            } finally {
                // Set even when recalculate throws, so a failure waits a full interval before
                // retrying. Clearing the flag here keeps it from staying set.
                lastReloadTime = now;
                calculating.set(false);
            }
        }
        // Select write able providers
        // Remove the last write able providers to answer the redundancy (this rule is validated every create provider)
        // validate the result isn't empty ( can happen only in extreme failure scenario)
        List<BinaryProviderBase> activeProviders = sortedProviders.stream().filter(a -> ((StateAwareBinaryProvider) a).isWriteActive()).collect(Collectors.toList());
        while (activeProviders.size() > redundancy) activeProviders.remove(activeProviders.size() - 1);
        // Only an empty result fails, with IllegalStateException.
        validate(activeProviders);
        return activeProviders;
    }
}
