// Stand-in for the server core: the Bower settings of a remote repository (the registry it asks).
package org.talleto.descriptor.repo;

public class BowerConfiguration {

    /**
     * None by default: a remote asks only the registry its settings give (the stand-in core sets it).
     */
    private String bowerRegistryUrl;

    public String getBowerRegistryUrl() {
        return bowerRegistryUrl;
    }

    public void setBowerRegistryUrl(String bowerRegistryUrl) {
        this.bowerRegistryUrl = bowerRegistryUrl;
    }
}
