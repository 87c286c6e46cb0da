// Stand-in for the server core: a version of the server.
package org.talleto.version;

public class CompoundVersionDetails {

    private final String versionName;

    public CompoundVersionDetails(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public ArtifactoryVersion getVersion() {
        return new ArtifactoryVersion(versionName);
    }
}
