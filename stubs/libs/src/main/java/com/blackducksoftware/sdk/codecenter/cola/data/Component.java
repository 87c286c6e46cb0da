// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a component version of the catalog.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class Component extends com.blackducksoftware.sdk.codecenter.common.data.NameDescription {
    private ComponentIdToken id;
    private String version;
    private String homepage;
    private KbComponentIdToken kbComponentId;
    private KbComponentReleaseIdToken kbReleaseId;
    private java.util.List<LicenseSummary> declaredLicenses;

    public ComponentIdToken getId() {
        return id;
    }

    public void setId(ComponentIdToken id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public KbComponentIdToken getKbComponentId() {
        return kbComponentId;
    }

    public void setKbComponentId(KbComponentIdToken kbComponentId) {
        this.kbComponentId = kbComponentId;
    }

    public KbComponentReleaseIdToken getKbReleaseId() {
        return kbReleaseId;
    }

    public void setKbReleaseId(KbComponentReleaseIdToken kbReleaseId) {
        this.kbReleaseId = kbReleaseId;
    }

    public java.util.List<LicenseSummary> getDeclaredLicenses() {
        return declaredLicenses;
    }

    public void setDeclaredLicenses(java.util.List<LicenseSummary> declaredLicenses) {
        this.declaredLicenses = declaredLicenses;
    }
}
