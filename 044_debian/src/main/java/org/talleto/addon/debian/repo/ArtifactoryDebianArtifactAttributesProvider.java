/*
 * Supplies the Debian metadata library with per-artifact attributes: the MD5 and distribution
 * coordinates of DebianArtifactoryArtifact instances, the property key names for distribution,
 * component and architecture, and a write-back of parsed package metadata as properties at the
 * artifact's path.
 */
package org.talleto.addon.debian.repo;

import org.talleto.addon.debian.property.DebianPropertyWriter;
import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.DebianArtifactAttributesProvider;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public class ArtifactoryDebianArtifactAttributesProvider implements DebianArtifactAttributesProvider {

    /**
     * One writer per provider instance; every writeArtifactAttributes call goes through it.
     */
    private DebianPropertyWriter propertyWriter = new DebianPropertyWriter();

    /**
     * Any artifact not of type DebianArtifactoryArtifact yields null, so callers must handle a
     * missing checksum.
     */
    public String getMd5(Artifact artifact) {
        if (!(artifact instanceof DebianArtifactoryArtifact)) {
            return null;
        }
        return artifact.getMd5();
    }

    /**
     * Returns the coordinates already set on the artifact, or the NOT_FOUND constant for other
     * artifact types.
     */
    public DebianArtifactDistributionCoordinates getDebDistributionCoordinates(Artifact artifact) {
        if (!(artifact instanceof DebianArtifactoryArtifact)) {
            return DebianArtifactDistributionCoordinates.NOT_FOUND;
        }
        DebianArtifactoryArtifact debianArtifact = (DebianArtifactoryArtifact) artifact;
        return debianArtifact.getCoordinates();
    }

    @Override
    public String getDistributionAttributeName() {
        return "deb.distribution";
    }

    @Override
    public String getComponentAttributeName() {
        return "deb.component";
    }

    @Override
    public String getArchitectureAttributeName() {
        return "deb.architecture";
    }

    public void writeArtifactAttributes(Artifact artifact, DpkgMetadata metadata) {
        // DpkgUtils.artifactPath derives the storage path that the writer attaches the metadata
        // properties to.
        propertyWriter.writeArtifactAttributes(DpkgUtils.artifactPath(artifact), metadata);
    }
}
