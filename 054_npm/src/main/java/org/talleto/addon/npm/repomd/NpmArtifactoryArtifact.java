/*
 * Wraps a file's info as an npm artifact that also carries a package version, which stays null
 * until NpmArtifactoryService sets it from the npm.version property.
 */
package org.talleto.addon.npm.repomd;

import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.fs.FileInfo;
import org.jalrenor.repomd.npm.model.NpmArtifact;

public class NpmArtifactoryArtifact extends ArtifactoryArtifact implements NpmArtifact {
    private String packageVersion;


    public NpmArtifactoryArtifact(FileInfo fileInfo) {
        super(fileInfo);
    }

    @Override
    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }
}
