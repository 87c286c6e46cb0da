// Stand-in for the server core: the central configuration service.
package org.talleto.api.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;

public interface CentralConfigService {

    CentralConfigDescriptor getDescriptor();

    MutableCentralConfigDescriptor getMutableDescriptor();

    void reloadConfiguration();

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
