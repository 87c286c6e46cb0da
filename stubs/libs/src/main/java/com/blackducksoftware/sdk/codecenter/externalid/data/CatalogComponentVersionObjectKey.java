// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an external id mapped to a catalog component version.
package com.blackducksoftware.sdk.codecenter.externalid.data;

public class CatalogComponentVersionObjectKey extends CodeCenterObjectKey {
    private com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken objectId;

    public com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken getObjectId() {
        return objectId;
    }

    public void setObjectId(com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken objectId) {
        this.objectId = objectId;
    }
}
