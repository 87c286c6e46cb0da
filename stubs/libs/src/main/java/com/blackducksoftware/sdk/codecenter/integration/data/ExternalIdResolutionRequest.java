// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an external id to resolve to a catalog component, with the name and version proposed for it.
package com.blackducksoftware.sdk.codecenter.integration.data;

public class ExternalIdResolutionRequest implements java.io.Serializable {
    private String externalId;
    private String proposedComponentName;
    private String proposedVersionName;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getProposedComponentName() {
        return proposedComponentName;
    }

    public void setProposedComponentName(String proposedComponentName) {
        this.proposedComponentName = proposedComponentName;
    }

    public String getProposedVersionName() {
        return proposedVersionName;
    }

    public void setProposedVersionName(String proposedVersionName) {
        this.proposedVersionName = proposedVersionName;
    }
}
