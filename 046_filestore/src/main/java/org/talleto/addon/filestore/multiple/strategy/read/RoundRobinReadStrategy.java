/*
 * Each call advances a shared counter, walks the sub-providers from that offset and keeps the
 * read-active ones. The result is then checked against the redundancy. The AtomicLong gives
 * concurrent callers distinct starting offsets without locking.
 */
package org.talleto.addon.filestore.multiple.strategy.read;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.talleto.addon.filestore.multiple.strategy.ifc.ReadStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.BaseStrategy;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public class RoundRobinReadStrategy extends BaseStrategy implements ReadStrategy {

    private final List<BinaryProviderBase> readProviders;
    /**
     * Starts at 1, so with three providers the first call begins at index 1.
     */
    private final AtomicLong position = new AtomicLong(1);

    public RoundRobinReadStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(redundancy, binaryProviderBase);
        // This is a copy, so rotation uses the providers present at construction.
        readProviders = Lists.newArrayList(binaryProviderBase.getSubBinaryProviders());
        // Rejects an empty provider list and any list shorter than the redundancy.
        if (readProviders.size() <= 0 || readProviders.size() < redundancy) {
            throw new RuntimeException("Invalid configuration. Couldn't find sub providers, " +
                    "expecting at least: " + redundancy + " sub providers");
        }
    }

    @Override
    // Get the next position and find providers that are active starting from the rotated position
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        List<BinaryProviderBase> result = Lists.newArrayList();
        // get snapshot of the current next read position
        int start = (int) (position.getAndIncrement() % readProviders.size());
        for (int i = 0; i < readProviders.size(); i++) {
            int realPosition = i + start;
            // Wraps around the list. With size 3 and start 2, i = 0, 1, 2 visits indexes 2, 0, 1.
            if (realPosition >= readProviders.size()) {
                realPosition -= readProviders.size();
            }
            BinaryProviderBase binaryProviderBase = readProviders.get(realPosition);
            if (((StateAwareBinaryProvider) binaryProviderBase).isReadActive()) {
                result.add(binaryProviderBase);
            }
        }

        validate(result);
        return result;
    }

    private void validate(List<BinaryProviderBase> result) {
        // Counts the parent's current sub-providers, not the copy.
        int mountingsSize = binaryProviderBase.getSubBinaryProviders().size();
        int activeProviders = result.size();
        int numberOfInactiveProviders = mountingsSize - activeProviders;
        // With 4 providers and redundancy 2, two active providers leave 2 inactive, which throws.
        // Three active providers pass.
        if (numberOfInactiveProviders >= redundancy) {
            throw new RuntimeException("The number of inactive binary providers exceeded maximum allowed: " +
                numberOfInactiveProviders + " please check previous logs for more details");
        }
    }


}
