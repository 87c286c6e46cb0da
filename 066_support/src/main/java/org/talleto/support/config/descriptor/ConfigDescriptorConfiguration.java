/*
 * Turns collection of the configuration descriptor on or off.
 */
package org.talleto.support.config.descriptor;

import org.jalrenor.support.common.config.CollectConfiguration;

/**
 * Whether a bundle collects the ConfigDescriptor.
 */
public class ConfigDescriptorConfiguration extends CollectConfiguration {
    public ConfigDescriptorConfiguration() {
    }

    /**
     * BundleConfiguration reads this flag through isEnabled.
     */
    public ConfigDescriptorConfiguration(boolean enabled) {
        super(enabled);
    }
}
