// Stand-in for the server core: the licence details shown for a single node.
package org.talleto.addon.license;

public class ArtifactoryBaseLicenseDetails {

    private final String type;
    private final String validThrough;
    private final String licensedTo;

    public ArtifactoryBaseLicenseDetails(String type, String validThrough, String licensedTo) {
        this.type = type;
        this.validThrough = validThrough;
        this.licensedTo = licensedTo;
    }

    public String getType() {
        return type;
    }

    public String getValidThrough() {
        return validThrough;
    }

    public String getLicensedTo() {
        return licensedTo;
    }
}
