package org.jalrenor.repomd.debian;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;

/**
 * What the repository knows of a Debian package beyond the artifact itself: its MD5, the distributions,
 * components and architectures it is published in, and the names of the attributes that hold these.
 */
public interface ArtifactAttributesProvider {

    String getMd5(Artifact artifact);

    DebianArtifactDistributionCoordinates getDebDistributionCoordinates(Artifact artifact);

    String getDistributionAttributeName();

    String getComponentAttributeName();

    String getArchitectureAttributeName();
}
