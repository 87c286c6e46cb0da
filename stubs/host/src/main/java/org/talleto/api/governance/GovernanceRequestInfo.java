// Stand-in for the server core: a build component's governance request as the governance add-on hands it to the UI and REST (status by name).
package org.talleto.api.governance;

public class GovernanceRequestInfo implements java.io.Serializable {
    private ExtComponentCoordinates componentCoordinates;
    private String componentId;
    private String componentName;
    private String componentVersion;
    private String license;
    private boolean published;
    private org.talleto.repo.RepoPath repoPath;
    private java.util.Set<String> scopes;
    private String status;
    private String requestLink;
    private java.util.List<ExternalVulnerability> vulnerabilities;

    public ExtComponentCoordinates getComponentCoordinates() {
        return componentCoordinates;
    }

    public void setComponentCoordinates(ExtComponentCoordinates componentCoordinates) {
        this.componentCoordinates = componentCoordinates;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentVersion() {
        return componentVersion;
    }

    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public org.talleto.repo.RepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(org.talleto.repo.RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public java.util.Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(java.util.Set<String> scopes) {
        this.scopes = scopes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestLink() {
        return requestLink;
    }

    public void setRequestLink(String requestLink) {
        this.requestLink = requestLink;
    }

    public java.util.List<ExternalVulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    public void setVulnerabilities(java.util.List<ExternalVulnerability> vulnerabilities) {
        this.vulnerabilities = vulnerabilities;
    }

    public String getCoordinates() {
        return componentCoordinates != null ? componentCoordinates.getCoordinates() : null;
    }

    public String getExternalId() {
        return componentCoordinates != null ? componentCoordinates.getExternalId() : null;
    }

    public String getNameSpace() {
        return componentCoordinates != null ? componentCoordinates.getNameSpace() : null;
    }

    @Override
    public String toString() {
        return getCoordinates() + " [" + componentId + "] " + status;
    }
}
