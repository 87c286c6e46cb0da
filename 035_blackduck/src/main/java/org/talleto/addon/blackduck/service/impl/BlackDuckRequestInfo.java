package org.talleto.addon.blackduck.service.impl;

import java.util.List;
import java.util.Set;

import org.talleto.addon.blackduck.generic.model.ComponentCoordinates;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.repo.RepoPath;

/**
 * A component of a build (a dependency) as a request of the Code Center application: its coordinates, the catalog
 * component it matched, its licence, scopes and path, and the status of its request.
 */
public class BlackDuckRequestInfo {

    /**
     * A request's status: the approval statuses of Code Center, and what the merge with the build found (Missing: no
     * request for a build component; Stale: a request no build component needs; NotInUse, Duplicate).
     */
    public enum Status {
        Approved, Rejected, Pending, NotSubmitted, Deferred, MoreInfo, Canceled,
        Missing, Stale, NotInUse, Duplicate, Unknown;

        /**
         * The status of a name in any case, with or without underscores ("APPROVED", "NOT_SUBMITTED", "Missing");
         * Unknown for any other.
         */
        public static Status fromString(String name) {
            if (name != null) {
                String plain = name.replace("_", "").replace(" ", "");
                for (Status status : values()) {
                    if (status.name().equalsIgnoreCase(plain)) {
                        return status;
                    }
                }
            }
            return Unknown;
        }
    }

    private ComponentCoordinates componentCoordinates;
    private String componentId;
    private String componentName;
    private String componentVersion;
    private String license;
    private boolean published;
    private RepoPath repoPath;
    private Set<String> scopes;
    private Status status;
    private List<ExternalComponentVulnerability> vulnerabilities;

    public ComponentCoordinates getComponentCoordinates() {
        return componentCoordinates;
    }

    public void setComponentCoordinates(ComponentCoordinates componentCoordinates) {
        this.componentCoordinates = componentCoordinates;
    }

    public String getCoordinates() {
        return componentCoordinates != null ? componentCoordinates.getCoordinates() : null;
    }

    public String getExternalId() {
        return componentCoordinates != null ? componentCoordinates.getExternalId() : null;
    }

    public String getNameSpace() {
        return componentCoordinates != null ? componentCoordinates.getNamespace() : null;
    }

    public String getMailCompatibleCoordinates() {
        return componentCoordinates != null ? componentCoordinates.getMailCompatibleCoordinates() : null;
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

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<ExternalComponentVulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    public void setVulnerabilities(List<ExternalComponentVulnerability> vulnerabilities) {
        this.vulnerabilities = vulnerabilities;
    }

    @Override
    public String toString() {
        return getCoordinates() + " [" + componentId + "] " + status;
    }
}
