// Stand-in for the server core: the server versions the parts name.
package org.talleto.version;

public enum ArtifactoryServiceVersionProvider {
    v690m001("6.9.0");

    private final ArtifactoryServiceVersion version;

    ArtifactoryServiceVersionProvider(String version) {
        this.version = new ArtifactoryServiceVersion(version);
    }

    public ArtifactoryServiceVersion get() {
        return version;
    }
}
