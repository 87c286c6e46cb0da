// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a request of an application for a component: its licence, approval status and whether it is in use.
package com.blackducksoftware.sdk.codecenter.request.data;

public class RequestSummary implements java.io.Serializable {
    private RequestIdToken id;
    private RequestApplicationComponentToken applicationComponentToken;
    private com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken componentId;
    private com.blackducksoftware.sdk.codecenter.cola.data.LicenseSummary licenseInfo;
    private com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum approvalStatus;
    private boolean inUse;
    private boolean submitted;
    private ComponentUsageEnum usage;

    public RequestIdToken getId() {
        return id;
    }

    public void setId(RequestIdToken id) {
        this.id = id;
    }

    public RequestApplicationComponentToken getApplicationComponentToken() {
        return applicationComponentToken;
    }

    public void setApplicationComponentToken(RequestApplicationComponentToken applicationComponentToken) {
        this.applicationComponentToken = applicationComponentToken;
    }

    public com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken getComponentId() {
        return componentId;
    }

    public void setComponentId(com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken componentId) {
        this.componentId = componentId;
    }

    public com.blackducksoftware.sdk.codecenter.cola.data.LicenseSummary getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(com.blackducksoftware.sdk.codecenter.cola.data.LicenseSummary licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public ComponentUsageEnum getUsage() {
        return usage;
    }

    public void setUsage(ComponentUsageEnum usage) {
        this.usage = usage;
    }
}
