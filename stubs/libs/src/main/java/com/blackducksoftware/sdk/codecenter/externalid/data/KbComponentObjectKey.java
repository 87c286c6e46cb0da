// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an external id mapped to a knowledge-base component.
package com.blackducksoftware.sdk.codecenter.externalid.data;

public class KbComponentObjectKey extends CodeCenterObjectKey {
    private com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken objectId;

    public com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken getObjectId() {
        return objectId;
    }

    public void setObjectId(com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken objectId) {
        this.objectId = objectId;
    }
}
