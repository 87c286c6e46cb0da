// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a request named by its id.
package com.blackducksoftware.sdk.codecenter.request.data;

public class RequestIdToken extends RequestApplicationComponentOrIdToken {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
