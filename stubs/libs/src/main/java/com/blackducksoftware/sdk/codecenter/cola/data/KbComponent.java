// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a component of the knowledge base.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbComponent extends com.blackducksoftware.sdk.codecenter.common.data.NameDescription {
    private KbComponentIdToken id;
    private String homepage;
    private java.util.List<KbLicenseSummary> declaredLicenses;

    public KbComponentIdToken getId() {
        return id;
    }

    public void setId(KbComponentIdToken id) {
        this.id = id;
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
