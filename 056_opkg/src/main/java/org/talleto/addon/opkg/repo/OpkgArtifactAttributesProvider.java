/*
 * Bridges the repomd dpkg attributes callback to Opkg property writing: each artifact is turned
 * into a repository path with DpkgUtils.artifactPath, and that path and its parsed control
 * metadata go to the one OpkgPropertyWriter this provider creates.
 */
package org.talleto.addon.opkg.repo;

import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.talleto.addon.opkg.property.OpkgPropertyWriter;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.DpkgArtifactAttributesProvider;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public class OpkgArtifactAttributesProvider implements DpkgArtifactAttributesProvider {

    private OpkgPropertyWriter propertyWriter;

    public OpkgArtifactAttributesProvider() {
        this.propertyWriter = new OpkgPropertyWriter();
    }

    @Override
    public void writeArtifactAttributes(Artifact artifact, DpkgMetadata debianMetadata) {
        propertyWriter.writeArtifactAttributes(DpkgUtils.artifactPath(artifact), debianMetadata);
    }
}
