// Stand-in for the server core: the central configuration, as it is built and changed.
package org.talleto.descriptor.config;

import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

public class MutableCentralConfigDescriptor implements CentralConfigDescriptor {

    private String urlBase;
    private XrayDescriptor xrayConfig;
    private ProxyDescriptor defaultProxy;

    @Override
    public String getUrlBase() {
        return urlBase;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    @Override
    public XrayDescriptor getXrayConfig() {
        return xrayConfig;
    }

    public void setXrayConfig(XrayDescriptor xrayConfig) {
        this.xrayConfig = xrayConfig;
    }

    @Override
    public ProxyDescriptor getDefaultProxy() {
        return defaultProxy;
    }

    public void setDefaultProxy(ProxyDescriptor defaultProxy) {
        this.defaultProxy = defaultProxy;
    }
}
