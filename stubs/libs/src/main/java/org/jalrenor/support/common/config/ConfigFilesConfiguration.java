// Stand-in for the maker's support library: whether a bundle collects the ConfigFiles.
package org.jalrenor.support.common.config;

public class ConfigFilesConfiguration extends CollectConfiguration {
    public ConfigFilesConfiguration() {
    }

    public ConfigFilesConfiguration(boolean enabled) {
        super(enabled);
    }
}
