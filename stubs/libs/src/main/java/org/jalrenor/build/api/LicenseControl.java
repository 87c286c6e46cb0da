// Stand-in for the maker's build-info library: the licence checks a build asks for after its upload.
package org.jalrenor.build.api;

import java.io.Serializable;
import java.util.List;

public class LicenseControl implements Serializable {

    private boolean runChecks;
    private boolean includePublishedArtifacts;
    private boolean autoDiscover;
    private String licenseViolationsRecipients;
    private List<String> scopes;

    public boolean isRunChecks() {
        return runChecks;
    }

    public void setRunChecks(boolean runChecks) {
        this.runChecks = runChecks;
    }

    public boolean isIncludePublishedArtifacts() {
        return includePublishedArtifacts;
    }

    public void setIncludePublishedArtifacts(boolean includePublishedArtifacts) {
        this.includePublishedArtifacts = includePublishedArtifacts;
    }

    public boolean isAutoDiscover() {
        return autoDiscover;
    }

    public void setAutoDiscover(boolean autoDiscover) {
        this.autoDiscover = autoDiscover;
    }

    public String getLicenseViolationsRecipients() {
        return licenseViolationsRecipients;
    }

    public void setLicenseViolationsRecipients(String licenseViolationsRecipients) {
        this.licenseViolationsRecipients = licenseViolationsRecipients;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }
}
