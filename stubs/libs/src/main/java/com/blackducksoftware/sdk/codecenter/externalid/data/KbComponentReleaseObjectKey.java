// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an external id mapped to a knowledge-base component release.
package com.blackducksoftware.sdk.codecenter.externalid.data;

public class KbComponentReleaseObjectKey extends CodeCenterObjectKey {
    private com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseIdToken objectId;
    private com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken componentId;

    public com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseIdToken getObjectId() {
        return objectId;
    }

    public void setObjectId(com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseIdToken objectId) {
        this.objectId = objectId;
    }

    public com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken getComponentId() {
        return componentId;
    }

    public void setComponentId(com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken componentId) {
        this.componentId = componentId;
    }
}
