// Stand-in for the server core: the Bower settings of a remote repository (the registry it asks).
package org.talleto.descriptor.repo;

public class BowerConfiguration {

    public static final String DEFAULT_REGISTRY_URL = "https://registry.bower.io";

    private String bowerRegistryUrl = DEFAULT_REGISTRY_URL;

    public String getBowerRegistryUrl() {
        return bowerRegistryUrl;
    }

    public void setBowerRegistryUrl(String bowerRegistryUrl) {
        this.bowerRegistryUrl = bowerRegistryUrl;
    }
}
