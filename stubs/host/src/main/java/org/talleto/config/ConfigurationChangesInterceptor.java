// Stand-in for the server core: told after the central configuration is saved. The core finds the implementations
// as beans.
package org.talleto.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

public interface ConfigurationChangesInterceptor {

    default void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
    }
}
