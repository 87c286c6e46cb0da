// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the kinds of object an external id maps to.
package com.blackducksoftware.sdk.codecenter.externalid.data;

public enum CodeCenterObjectType {
    CATALOG_COMPONENT_VERSION,
    KB_COMPONENT,
    KB_COMPONENT_RELEASE
}
