/*
 * Supplies Debian-specific data about artifacts to the repomd library. MD5 and distribution
 * coordinates are read from DebianArtifactoryArtifact instances, and any other Artifact gets a
 * null MD5 and NOT_FOUND coordinates. The three coordinate property names are fixed constants.
 */
package org.talleto.addon.debian.repo;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.ArtifactAttributesProvider;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;

/**
 * Acts as an adapter, providing information where {@link Artifact} does not have, but DebianArtifactoryArtifact
 * (the artifacts retrieved as results for AQL queries) does.
 */
public class DebianArtifactAttributesProvider implements ArtifactAttributesProvider {

    /**
     * These three keys are the same literals that DebianLocalInterceptor checks for coordinates.
     */
    private static final String DISTRIBUTION_ATTR = "deb.distribution";
    private static final String COMPONENT_ATTR = "deb.component";
    private static final String ARCHITECTURE_ATTR = "deb.architecture";

    @Override
    public String getMd5(Artifact artifact) {
        if (!(artifact instanceof DebianArtifactoryArtifact)) {
            // Callers must handle null here, since non-Debian artifacts carry no MD5.
            return null;
        }
        DebianArtifactoryArtifact debianArtifactoryArtifact = (DebianArtifactoryArtifact) artifact;
        return debianArtifactoryArtifact.getMd5();
    }

    @Override
    public DebianArtifactDistributionCoordinates getDebDistributionCoordinates(Artifact artifact) {
        if (!(artifact instanceof DebianArtifactoryArtifact)) {
            // A sentinel value is returned here rather than null, so callers always receive a
            // coordinates object.
            return DebianArtifactDistributionCoordinates.NOT_FOUND;
        }
        DebianArtifactoryArtifact deb = (DebianArtifactoryArtifact) artifact;
        return deb.getCoordinates();
    }

    @Override
    public String getDistributionAttributeName() {
        return DISTRIBUTION_ATTR;
    }

    @Override
    public String getComponentAttributeName() {
        return COMPONENT_ATTR;
    }

    @Override
    public String getArchitectureAttributeName() {
        return ARCHITECTURE_ATTR;
    }
}
