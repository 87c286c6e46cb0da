// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a catalog component named by its id or by name and version.
package com.blackducksoftware.sdk.codecenter.cola.data;

public abstract class ComponentNameVersionOrIdToken implements java.io.Serializable {
}
