// Stand-in for the server core: the central configuration, read-only.
package org.talleto.descriptor.config;

import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

public interface CentralConfigDescriptor {

    String getUrlBase();

    XrayDescriptor getXrayConfig();

    ProxyDescriptor getDefaultProxy();
}
