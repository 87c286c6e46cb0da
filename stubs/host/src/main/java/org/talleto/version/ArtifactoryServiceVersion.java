// Stand-in for the server core: a version of the server (the one a job needs at least).
package org.talleto.version;

public class ArtifactoryServiceVersion {
    private final String version;

    public ArtifactoryServiceVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
