// Stand-in for the server core: told of every save of the central configuration (the core finds the implementations
// as beans and calls them after the save, with the new and the old configuration).
package org.talleto.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;

public interface ConfigurationChangesInterceptor {

    default void onBeforeSave(CentralConfigDescriptor newDescriptor) {
    }

    void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor);
}
