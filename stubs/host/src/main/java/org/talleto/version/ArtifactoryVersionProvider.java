// Stand-in for the server core: the releases that conversions on upgrade refer to.
package org.talleto.version;

public enum ArtifactoryVersionProvider {
    v250("2.5.0"), v261("2.6.1"), v300("3.0.0"), v476("4.7.6"), v5100m009("5.10.0-m009"), v6130("6.13.0"),
    v6170("6.17.0"), v6190("6.19.0"), v690m001("6.9.0"), v6230m013("6.23.0"), v700("7.0.0"), v7102m001("7.10.2");

    private final ArtifactoryVersion version;

    ArtifactoryVersionProvider(String version) {
        this.version = new ArtifactoryVersion(version);
    }

    public ArtifactoryVersion get() {
        return version;
    }

    /**
     * The release of a version name (e.g. "7.10.2").
     */
    public static ArtifactoryVersion get(String version) {
        return new ArtifactoryVersion(version);
    }

    /**
     * The release of a version name and revision (the revision does not change the order here).
     */
    public static ArtifactoryVersion get(String version, long revision) {
        return new ArtifactoryVersion(version);
    }
}
