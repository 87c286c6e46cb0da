package org.jalrenor.repomd;

/**
 * The metadata of one package, as a format's extractor reads it.
 */
public interface PackageMetadata {
}
