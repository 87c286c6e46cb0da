package org.jalrenor.repomd;

/**
 * The metadata of a package as a format reads it from the package or writes it into its index.
 */
public interface PackageMetadata {
}
