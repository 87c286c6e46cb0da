// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a licence of a catalog component.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class LicenseSummary implements java.io.Serializable {
    private LicenseIdToken id;
    private LicenseNameToken nameToken;

    public LicenseIdToken getId() {
        return id;
    }

    public void setId(LicenseIdToken id) {
        this.id = id;
    }

    public LicenseNameToken getNameToken() {
        return nameToken;
    }

    public void setNameToken(LicenseNameToken nameToken) {
        this.nameToken = nameToken;
    }
}
