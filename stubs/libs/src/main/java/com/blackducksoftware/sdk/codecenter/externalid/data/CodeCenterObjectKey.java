// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the object an external id maps to.
package com.blackducksoftware.sdk.codecenter.externalid.data;

public abstract class CodeCenterObjectKey implements java.io.Serializable {
}
