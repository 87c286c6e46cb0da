// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a licence of a knowledge-base component.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbLicenseSummary implements java.io.Serializable {
    private KbLicenseNameToken nameToken;

    public KbLicenseNameToken getNameToken() {
        return nameToken;
    }

    public void setNameToken(KbLicenseNameToken nameToken) {
        this.nameToken = nameToken;
    }
}
