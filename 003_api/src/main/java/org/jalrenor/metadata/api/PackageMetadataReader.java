package org.jalrenor.metadata.api;

import java.io.IOException;

/**
 * Reads a raw part of a package artifact (e.g. an RPM's headers).
 */
public interface PackageMetadataReader<T, A> {

    T read(A artifact) throws IOException;
}
