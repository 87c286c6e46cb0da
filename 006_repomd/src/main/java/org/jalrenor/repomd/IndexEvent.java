package org.jalrenor.repomd;

/**
 * Something that happened to an artifact and that a metadata indexer reacts to.
 */
public abstract class IndexEvent {

    private final Artifact artifact;

    protected IndexEvent(Artifact artifact) {
        this.artifact = artifact;
    }

    public Artifact getArtifact() {
        return artifact;
    }
}
