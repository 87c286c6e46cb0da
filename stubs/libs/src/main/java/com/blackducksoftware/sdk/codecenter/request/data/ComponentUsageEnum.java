// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): how an application uses a requested component.
package com.blackducksoftware.sdk.codecenter.request.data;

public enum ComponentUsageEnum {
    COMPONENT,
    DEVELOPMENT_TOOL
}
