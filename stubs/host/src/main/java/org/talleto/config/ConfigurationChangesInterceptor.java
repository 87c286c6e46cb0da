// Stand-in for the server core: told before and after the central configuration is saved. The core finds the implementations
// as beans.
package org.talleto.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

public interface ConfigurationChangesInterceptor {

    /**
     * Before the configuration is saved; a ConfigurationException refuses the save.
     */
    default void onBeforeSave(CentralConfigDescriptor newDescriptor) {
    }

    default void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
    }
}
