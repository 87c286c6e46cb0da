// Stand-in for the maker's support library: whether a bundle collects the SystemInfo.
package org.jalrenor.support.common.config;

public class SystemInfoConfiguration extends CollectConfiguration {
    public SystemInfoConfiguration() {
    }

    public SystemInfoConfiguration(boolean enabled) {
        super(enabled);
    }
}
