// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an application named by its id or by name and version.
package com.blackducksoftware.sdk.codecenter.application.data;

public abstract class ApplicationNameVersionOrIdToken implements java.io.Serializable {
}
