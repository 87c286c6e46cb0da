// Stand-in for the server core: the central configuration service.
package org.talleto.api.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;

public interface CentralConfigService {

    CentralConfigDescriptor getDescriptor();

    MutableCentralConfigDescriptor getMutableDescriptor();

    void reloadConfiguration();

    /**
     * Takes the configuration as last saved (another node saved it); read again at once.
     */
    default void reloadConfigurationLazy() {
        reloadConfiguration();
    }

    /**
     * Replaces the configuration by the one of the XML; this core's configuration is its settings', it reads none
     * from XML.
     */
    default void setConfigXml(String xmlConfig, boolean saveConfiguration) {
        throw new UnsupportedOperationException("This server reads its configuration from its settings, not from XML");
    }

    /**
     * Whether the configuration has a default proxy.
     */
    default boolean defaultProxyDefined() {
        return getDescriptor().getDefaultProxy() != null;
    }

    /**
     * Saves the edited configuration; the configuration-change interceptors are told.
     */
    void saveEditedDescriptorAndReload(CentralConfigDescriptor descriptor);
}
