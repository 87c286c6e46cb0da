// Stand-in for the server core: the releases that conversions on upgrade refer to.
package org.talleto.version;

public enum ArtifactoryVersionProvider {
    v476("4.7.6"), v5100m009("5.10.0-m009"), v6170("6.17.0"), v6190("6.19.0");

    private final ArtifactoryVersion version;

    ArtifactoryVersionProvider(String version) {
        this.version = new ArtifactoryVersion(version);
    }

    public ArtifactoryVersion get() {
        return version;
    }
}
