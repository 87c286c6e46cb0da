/*
 * Reuses the parent's zone-ordered round-robin lookup and replaces only the check on its result. A
 * read fails only when no active provider was found, not when the inactive count reaches the
 * redundancy.
 */
package org.talleto.addon.filestore.multiple.strategy.read;

import org.talleto.addon.filestore.multiple.ThreadPoolManager;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossNetworkReadStrategy extends ZoneReadStrategy {
    private static final Logger log = LoggerFactory.getLogger(CrossNetworkReadStrategy.class);

    public CrossNetworkReadStrategy(BinaryProviderBase binaryProviderBase, ThreadPoolManager poolManager) {
        super(binaryProviderBase, poolManager);
    }

    @Override
    protected void validate(int activeProviders) {
        if (activeProviders <= 0) {
            String msg = "The number of active binary storage providers should be greater or equal to '1'";
            log.error(msg);
            // The count is logged as a literal 0 because this branch runs only when
            // activeProviders is at most zero.
            log.error("Required redundancy is {}, current available providers: {}",
                    poolManager.getRedundancy(), 0);
            throw new BinaryStorageException(msg);
        }
    }
}
