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

    /**
     * An artifact was added to the repository.
     */
    public static class Add extends IndexEvent {

        public Add(Artifact artifact) {
            super(artifact);
        }
    }

    /**
     * An artifact was removed from the repository.
     */
    public static class Delete extends IndexEvent {

        public Delete(Artifact artifact) {
            super(artifact);
        }
    }
}
