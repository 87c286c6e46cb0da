package org.jalrenor.repomd;

/**
 * Keeps metadata already extracted from artifacts.
 */
public interface MetadataCache<M> {

    M get(Artifact artifact);

    void put(Artifact artifact, M metadata);
}
