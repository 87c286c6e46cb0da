/*
 * Switch that tells a bundle whether to collect the storage summary; the no-argument constructor
 * leaves enabled at the CollectConfiguration default.
 */
package org.talleto.support.config.storage;

import org.jalrenor.support.common.config.CollectConfiguration;

/**
 * Whether a bundle collects the StorageSummary.
 */
public class StorageSummaryConfiguration extends CollectConfiguration {
    public StorageSummaryConfiguration() {
    }

    public StorageSummaryConfiguration(boolean enabled) {
        super(enabled);
    }
}
