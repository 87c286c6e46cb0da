// Stand-in for the server core: a service that the core initialises (and converts on upgrade) in order.
package org.talleto.spring;

import java.util.List;

import org.jalrenor.common.config.diff.DataDiff;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.version.CompoundVersionDetails;

public interface ReloadableBean {

    default void init() {
    }

    default void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        reload(oldDescriptor);
    }

    /**
     * The reload of the services written against the one-argument form (told by the two-argument one).
     */
    default void reload(CentralConfigDescriptor oldDescriptor) {
    }

    default void destroy() {
    }

    default void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
    }
}
