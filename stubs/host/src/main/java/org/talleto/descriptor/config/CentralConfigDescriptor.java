// Stand-in for the server core: the central configuration, read-only.
package org.talleto.descriptor.config;

import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

public interface CentralConfigDescriptor {

    String getUrlBase();

    XrayDescriptor getXrayConfig();

    /**
     * The local repositories (no caches) by key.
     */
    java.util.Map<String, org.talleto.descriptor.repo.LocalRepoDescriptor> getLocalRepositoriesMap();

    org.talleto.descriptor.security.SecurityDescriptor getSecurity();

    ProxyDescriptor getDefaultProxy();
}
