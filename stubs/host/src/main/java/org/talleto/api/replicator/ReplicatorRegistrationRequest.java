// Stand-in for the server core: what a replicator registers with (JSON): its version and base URLs.
package org.talleto.api.replicator;

public class ReplicatorRegistrationRequest {

    private String version;
    private String internalBaseUrl;
    private String externalBaseUrl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInternalBaseUrl() {
        return internalBaseUrl;
    }

    public void setInternalBaseUrl(String internalBaseUrl) {
        this.internalBaseUrl = internalBaseUrl;
    }

    public String getExternalBaseUrl() {
        return externalBaseUrl;
    }

    public void setExternalBaseUrl(String externalBaseUrl) {
        this.externalBaseUrl = externalBaseUrl;
    }
}
