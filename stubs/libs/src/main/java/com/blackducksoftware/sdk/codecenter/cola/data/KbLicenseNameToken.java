// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a knowledge-base licence named by its name.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbLicenseNameToken implements java.io.Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
