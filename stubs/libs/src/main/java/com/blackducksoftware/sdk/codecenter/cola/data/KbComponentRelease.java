// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a release (version) of a knowledge-base component.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbComponentRelease extends com.blackducksoftware.sdk.codecenter.common.data.NameDescription {
    private KbComponentReleaseIdToken id;
    private KbComponentIdToken componentId;
    private String version;
    private String homepage;
    private java.util.List<KbLicenseSummary> declaredLicenses;

    public KbComponentReleaseIdToken getId() {
        return id;
    }

    public void setId(KbComponentReleaseIdToken id) {
        this.id = id;
    }

    public KbComponentIdToken getComponentId() {
        return componentId;
    }

    public void setComponentId(KbComponentIdToken componentId) {
        this.componentId = componentId;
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

    public java.util.List<KbLicenseSummary> getDeclaredLicenses() {
        return declaredLicenses;
    }

    public void setDeclaredLicenses(java.util.List<KbLicenseSummary> declaredLicenses) {
        this.declaredLicenses = declaredLicenses;
    }
}
