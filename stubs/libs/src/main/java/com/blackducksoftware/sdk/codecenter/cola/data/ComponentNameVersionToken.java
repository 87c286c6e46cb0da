// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a catalog component named by name and version.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class ComponentNameVersionToken extends ComponentNameVersionOrIdToken {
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
