// Stand-in for the server core: the answer to a replicator's registration (JSON): its external URL and the proxy to
// go out through (none when the server has no default proxy).
package org.talleto.api.replicator;

public class ReplicatorRegistrationResponse {

    private String externalUrl;
    private Proxy defaultProxy;

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public Proxy getDefaultProxy() {
        return defaultProxy;
    }

    public void setDefaultProxy(Proxy defaultProxy) {
        this.defaultProxy = defaultProxy;
    }
}
