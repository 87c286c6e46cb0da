// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a change of a request: whether it is in use.
package com.blackducksoftware.sdk.codecenter.request.data;

public class RequestUpdate implements java.io.Serializable {
    private RequestApplicationComponentOrIdToken id;
    private boolean inUse;

    public RequestApplicationComponentOrIdToken getId() {
        return id;
    }

    public void setId(RequestApplicationComponentOrIdToken id) {
        this.id = id;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
