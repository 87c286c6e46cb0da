// Stand-in for the server core: the Composer settings of a remote repository (the registry it asks for package
// metadata and searches).
package org.talleto.descriptor.repo;

public class ComposerConfiguration {

    /**
     * None by default: a remote asks only the registry its settings give (the stand-in core sets it).
     */
    private String composerRegistryUrl;

    public String getComposerRegistryUrl() {
        return composerRegistryUrl;
    }

    public void setComposerRegistryUrl(String composerRegistryUrl) {
        this.composerRegistryUrl = composerRegistryUrl;
    }
}
