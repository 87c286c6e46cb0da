// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a request named by its id or by its application and component.
package com.blackducksoftware.sdk.codecenter.request.data;

public abstract class RequestApplicationComponentOrIdToken implements java.io.Serializable {
}
