package org.jalrenor.repomd.npm.model;

import org.jalrenor.repomd.Artifact;

/**
 * An artifact with the package version the indexer resolved for it.
 */
public class NpmArtifactWrapper {

    private final Artifact artifact;
    private final String packageVersion;

    public NpmArtifactWrapper(Artifact artifact, String packageVersion) {
        this.artifact = artifact;
        this.packageVersion = packageVersion;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public String getPackageVersion() {
        return packageVersion;
    }
}
