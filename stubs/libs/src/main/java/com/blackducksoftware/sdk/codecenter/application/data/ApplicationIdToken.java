// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an application named by its id.
package com.blackducksoftware.sdk.codecenter.application.data;

public class ApplicationIdToken extends ApplicationNameVersionOrIdToken {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
