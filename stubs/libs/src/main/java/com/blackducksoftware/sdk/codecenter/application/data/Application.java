// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an application (name and version) with its owner and approval status.
package com.blackducksoftware.sdk.codecenter.application.data;

/**
 * Holds only id, name, version, description, approval status and owner id; the SDK's Application
 * class has further fields.
 */
public class Application implements java.io.Serializable {
    private ApplicationIdToken id;
    private String name;
    private String version;
    private String description;
    private com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum approvalStatus;
    private com.blackducksoftware.sdk.codecenter.user.data.UserIdToken ownerId;

    public ApplicationIdToken getId() {
        return id;
    }

    public void setId(ApplicationIdToken id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public com.blackducksoftware.sdk.codecenter.user.data.UserIdToken getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(com.blackducksoftware.sdk.codecenter.user.data.UserIdToken ownerId) {
        this.ownerId = ownerId;
    }
}
