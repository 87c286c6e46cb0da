package org.jalrenor.repomd.dpkg;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

/**
 * Writes the metadata read from a package's control file onto the stored package (as its attributes).
 */
public interface DpkgArtifactAttributesProvider {

    void writeArtifactAttributes(Artifact artifact, DpkgMetadata metadata);
}
