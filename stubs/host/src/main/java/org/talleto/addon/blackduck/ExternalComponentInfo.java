// Stand-in for the server core: an artifact's component as the governance add-on hands it to the UI (info, licences with links, vulnerabilities).
package org.talleto.addon.blackduck;

public class ExternalComponentInfo implements java.io.Serializable {
    private BlackduckInfo info;
    private java.util.List<LicensePair> license;
    private java.util.List<BlackDuckVulnerabilities> vulnerabilities;

    public BlackduckInfo getInfo() {
        return info;
    }

    public void setInfo(BlackduckInfo info) {
        this.info = info;
    }

    public java.util.List<LicensePair> getLicense() {
        return license;
    }

    public void setLicense(java.util.List<LicensePair> license) {
        this.license = license;
    }

    public java.util.List<BlackDuckVulnerabilities> getVulnerabilities() {
        return vulnerabilities;
    }

    public void setVulnerabilities(java.util.List<BlackDuckVulnerabilities> vulnerabilities) {
        this.vulnerabilities = vulnerabilities;
    }
}
