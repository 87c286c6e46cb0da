package org.jalrenor.repomd;

/**
 * Reads the package metadata of one artifact.
 */
public interface PackageMetadataExtractor<C extends WorkContext, M, A extends Artifact> {

    M extract(Repo<C> repo, A artifact);
}
