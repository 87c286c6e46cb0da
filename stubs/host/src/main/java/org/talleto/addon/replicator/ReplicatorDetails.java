// Stand-in for the server core: a registered replicator (its version, the URL the server reaches it at, the URL
// other servers reach it at).
package org.talleto.addon.replicator;

public class ReplicatorDetails {

    private String version;
    private String internalBaseUrl;
    private String externalBaseUrl;

    public ReplicatorDetails() {
    }

    public ReplicatorDetails(String version, String internalBaseUrl, String externalBaseUrl) {
        this.version = version;
        this.internalBaseUrl = internalBaseUrl;
        this.externalBaseUrl = externalBaseUrl;
    }

    public String getVersion() {
        return version;
    }

    public String getInternalBaseUrl() {
        return internalBaseUrl;
    }

    public String getExternalBaseUrl() {
        return externalBaseUrl;
    }
}
