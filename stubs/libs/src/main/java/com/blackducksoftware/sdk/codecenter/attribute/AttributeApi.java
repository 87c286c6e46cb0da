// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the custom attributes (the add-on only opens its port).
package com.blackducksoftware.sdk.codecenter.attribute;

public interface AttributeApi {
}
