// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a knowledge-base component release named by its id.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbComponentReleaseIdToken implements java.io.Serializable {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
