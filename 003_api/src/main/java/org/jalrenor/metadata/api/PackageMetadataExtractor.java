package org.jalrenor.metadata.api;

import java.io.IOException;

/**
 * Extracts the metadata of one package artifact.
 */
public interface PackageMetadataExtractor<M, A> {

    M extract(A artifact) throws IOException;
}
