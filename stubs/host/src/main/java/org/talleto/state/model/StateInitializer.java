// Stand-in for the server core: a service that the core initialises at start, reloads on config change and destroys at stop.
package org.talleto.state.model;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.version.CompoundVersionDetails;

public interface StateInitializer {

    void init();

    void reload(CentralConfigDescriptor oldDescriptor);

    void destroy();

    void convert(CompoundVersionDetails source, CompoundVersionDetails target);
}
