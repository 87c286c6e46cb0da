// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): an application named by name and version.
package com.blackducksoftware.sdk.codecenter.application.data;

public class ApplicationNameVersionToken extends ApplicationNameVersionOrIdToken {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
