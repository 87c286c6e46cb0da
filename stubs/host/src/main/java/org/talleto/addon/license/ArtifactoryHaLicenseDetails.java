// Stand-in for the server core: the licence details shown for one licence of a cluster.
package org.talleto.addon.license;

public class ArtifactoryHaLicenseDetails extends ArtifactoryBaseLicenseDetails {

    private final String licenseHash;
    private final boolean expired;
    private final String nodeId;
    private final String nodeUrl;

    public ArtifactoryHaLicenseDetails(String type, String validThrough, String licensedTo, String licenseHash,
            boolean expired, String nodeId, String nodeUrl) {
        super(type, validThrough, licensedTo);
        this.licenseHash = licenseHash;
        this.expired = expired;
        this.nodeId = nodeId;
        this.nodeUrl = nodeUrl;
    }

    public String getLicenseHash() {
        return licenseHash;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeUrl() {
        return nodeUrl;
    }
}
