package org.jalrenor.repomd.conan.common;

import org.jalrenor.repomd.Artifact;

/**
 * Attributes of a stored artifact that the repository keeps apart from its content.
 */
public interface ArtifactAttributesProvider {
    String getMd5(Artifact artifact);
}
