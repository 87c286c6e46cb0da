/*
 * Supplies artifact attributes to the Conan metadata code. It reads the MD5 from the checksums of
 * the file info wrapped by an ArtifactoryArtifact.
 */
package org.talleto.addon.conan.common;

import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.fs.FileInfo;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.common.ArtifactAttributesProvider;

public class ArtifactAttributesProviderImpl implements ArtifactAttributesProvider {
    @Override
    public String getMd5(Artifact artifact) {
        ArtifactoryArtifact artifactoryArtifact = toArtifactoryArtifact(artifact);
        FileInfo fileInfo = artifactoryArtifact.getFileInfo();
        return fileInfo.getChecksumsInfo().getMd5();
    }

    /**
     * Only ArtifactoryArtifact instances are accepted; any other Artifact, including null, makes
     * getMd5 throw IllegalArgumentException instead of returning a value.
     */
    private ArtifactoryArtifact toArtifactoryArtifact(Artifact artifact) {
        if (artifact instanceof ArtifactoryArtifact) {
            return (ArtifactoryArtifact)artifact;
        }
        throw new IllegalArgumentException("artifact is not an instance of ArtifactoryArtifact");
    }
}
