/*
 * Switch that tells a bundle whether to collect the security info; the no-argument constructor
 * leaves enabled at the CollectConfiguration default.
 */
package org.talleto.support.config.security;

import org.jalrenor.support.common.config.CollectConfiguration;

/**
 * Whether a bundle collects the SecurityInfo.
 */
public class SecurityInfoConfiguration extends CollectConfiguration {
    public SecurityInfoConfiguration() {
    }

    public SecurityInfoConfiguration(boolean enabled) {
        super(enabled);
    }
}
