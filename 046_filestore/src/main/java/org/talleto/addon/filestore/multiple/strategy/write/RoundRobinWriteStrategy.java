package org.talleto.addon.filestore.multiple.strategy.write;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.talleto.addon.filestore.multiple.strategy.ifc.WriteStrategy;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Basic round robin write strategy. Every content change hold in the queue the round robin algorithm iterate the list.
 */
public class RoundRobinWriteStrategy extends BaseStrategy implements WriteStrategy {
    /**
     * This is a snapshot taken at construction; providers added later are never used.
     */
    private final LinkedList<BinaryProviderBase> wtitrProviders;
    private final AtomicLong position = new AtomicLong();

    public RoundRobinWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(redundancy, binaryProviderBase);
        wtitrProviders = Lists.newLinkedList(binaryProviderBase.getWriteableSubBinaryProviders());
        // Requires at least one provider, and at least as many providers as the redundancy.
        if (wtitrProviders.isEmpty() || wtitrProviders.size() < redundancy) {
            throw new IllegalStateException("Invalid configuration. Couldn't find enough sub providers, expecting at least: " + redundancy + " sub providers");
        }
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        List<BinaryProviderBase> result = Lists.newArrayList();
        // Every call moves the start one place, including balance's getProviders(null). E.g. 3
        // providers with redundancy 2 give [P0,P1], then [P1,P2], then [P2,P0].
        long pos = position.getAndIncrement();
        int start = (int) (pos % wtitrProviders.size());
        // iterate as long as the result size reach the redundancy or we iterated all the providers
        for (int i = 0; i < wtitrProviders.size(); i++) {
            int realPosition = i + start;
            // realPosition is always below twice the size, so one subtraction is enough to wrap
            // it.
            if (realPosition >= wtitrProviders.size())
                realPosition = realPosition - wtitrProviders.size();
            BinaryProviderBase binaryProviderBase = wtitrProviders.get(realPosition);
            // Inactive providers are skipped and the walk goes on, so a result can hold fewer
            // providers than the redundancy.
            if (((StateAwareBinaryProvider)binaryProviderBase).isWriteActive()) {
                result.add(binaryProviderBase);
                if (result.size() >= redundancy) {
                    break;
                }
            }
        }
        validate(result);
        return result;
    }
    // This case happens only in failure. In this case next providers can refuse to write...
    private void validate(List<BinaryProviderBase> result) {
        if (result.isEmpty()) {
            throw new BinaryStorageException("No active binary providers found please check previous logs for more details");
        }
    }
}
