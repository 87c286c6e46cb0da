/*
 * Pairs a repository artifact with the Debian metadata read from it, so that both travel together
 * as a single immutable value.
 */
package org.jalrenor.repomd.dpkg.artifact;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public class ArtifactWithMetadata {
    private final Artifact artifact;
    private final DpkgMetadata metadata;

    public ArtifactWithMetadata(Artifact artifact, DpkgMetadata metadata) {
        this.artifact = artifact;
        this.metadata = metadata;
    }

    public Artifact getArtifact() {
        return this.artifact;
    }

    public DpkgMetadata getMetadata() {
        return this.metadata;
    }
}
