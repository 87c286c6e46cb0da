// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a request to create: the application and component, its usage and licence, whether to submit it.
package com.blackducksoftware.sdk.codecenter.request.data;

public class RequestCreate implements java.io.Serializable {
    private RequestApplicationComponentToken applicationComponentToken;
    private boolean submit;
    private ComponentUsageEnum usage;
    private com.blackducksoftware.sdk.codecenter.cola.data.LicenseIdToken licenseId;

    public RequestApplicationComponentToken getApplicationComponentToken() {
        return applicationComponentToken;
    }

    public void setApplicationComponentToken(RequestApplicationComponentToken applicationComponentToken) {
        this.applicationComponentToken = applicationComponentToken;
    }

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public ComponentUsageEnum getUsage() {
        return usage;
    }

    public void setUsage(ComponentUsageEnum usage) {
        this.usage = usage;
    }

    public com.blackducksoftware.sdk.codecenter.cola.data.LicenseIdToken getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(com.blackducksoftware.sdk.codecenter.cola.data.LicenseIdToken licenseId) {
        this.licenseId = licenseId;
    }
}
